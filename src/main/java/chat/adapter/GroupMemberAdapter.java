/*
 * List adapter for picking group members. allMembers holds every accepted contact sorted by
 * memberOrder, and visibleMembers is the subset on screen, rebuilt by updateMembers and
 * filterMembers. getView binds each row and tags its layout with the member. A tap posts
 * toggleMember to the main thread, and subclasses override toggleMember to select, cap or
 * navigate. contains and indexOf on both lists depend on ContactRec equality.
 */
package chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.model.ContactRec;
import app.chat.model.ContactRec.SubscriptionStatus;
import app.profile.Jid;
import app.profile.UserProfileHelper;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.NameComparator;
import com.solrivia.ui.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.android.xmpp.R;

public abstract class GroupMemberAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * With ownersFirst set, an owner sorts ahead of a non-owner. Otherwise, and between two
	 * owners or two non-owners, members are ordered by name.
	 */
	private final Comparator<ContactRec> memberOrder = new Comparator<ContactRec>() {

		@Override
		public final int compare(final ContactRec object1, final ContactRec object2) {
			if (ownersFirst && object1.isOwner && !object2.isOwner) {
				return -1;
			} else if (ownersFirst && object2.isOwner && !object1.isOwner) {
				return 1;
			}
			return NameComparator.compareNames(object1, object2);
		}
	};
	public final ChatActivity activity;
	private final boolean ownersFirst;

	/**
	 * Master list, kept sorted; subclasses read it directly.
	 */
	protected final List<ContactRec> allMembers = new ArrayList<ContactRec>();

	/**
	 * The list that getView, getCount and getItem index into; after filtering it may be a subset.
	 */
	private final List<ContactRec> visibleMembers = new ArrayList<ContactRec>();
	GroupMemberAdapter(final ChatActivity context, final boolean ownersFirst) {
		activity = context;
		this.ownersFirst = ownersFirst;
	}

	/**
	 * Updates members and sorts
	 */
	public void updateMembers(final List<ContactRec> members) {
		for (final ContactRec member : members) {
			// Only contacts with a BOTH or NON subscription are merged; any other status is
			// skipped.
			if (member.subscriptionStatus == SubscriptionStatus.BOTH || member.subscriptionStatus == SubscriptionStatus.NON) {
				// An equal member replaces the stored one in place, so repeated updates never
				// duplicate entries.
				if (allMembers.contains(member)) {
					allMembers.set(allMembers.indexOf(member), member);
				} else {
					allMembers.add(member);
				}
			}
		}
		// Resorting and copying everything back into visibleMembers drops any active search
		// filter.
		Collections.sort(allMembers, memberOrder);
		visibleMembers.clear();
		visibleMembers.addAll(allMembers);
		notifyDataSetChanged();
	}

	/**
	 * Remove all members who are not in members parameter
	 */
	public void pruneMembers(final List<ContactRec> members) {
		// Members absent from the new list are removed before the merge. Afterwards allMembers
		// keeps only entries equal to someone in members.
		final Iterator<ContactRec> iterator = allMembers.iterator();
		while (iterator.hasNext()) {
			if (!members.contains(iterator.next())) {
				iterator.remove();
			}
		}
		updateMembers(members);
	}

	@Override
	public View getView(final int position, final View row, final ViewGroup parent) {
		final ContactRec member = visibleMembers.get(position);

		MemberViewHolder holder;

		final View out;
		// A new row inflates the layout and caches its views in a MemberViewHolder. A recycled row
		// reuses the holder in its tag.
		if (row == null) {
			holder = new MemberViewHolder();
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			out = inflater.inflate(R.layout.group_member_row, parent, false);
			holder.avatar = (ImageView) out.findViewById(R.id.contact_icon);
			holder.nameText = (TextView) out.findViewById(R.id.GMName);
			holder.statusIcon = (ImageView) out.findViewById(R.id.statusIcon);
			holder.ownerIcon = (ImageView) out.findViewById(R.id.owner_sign);

			out.setTag(holder);
		} else {
			out = row;
			holder = (MemberViewHolder) out.getTag();
		}

		// The old image is cleared before loading the avatar, so a recycled row does not show the
		// previous member.
		holder.avatar.setImageBitmap(null);
		holder.avatar.setBackgroundDrawable(null);

		holder.nameText.setText(member.getDisplayName());

		AvatarUtils.getInstance().loadAvatar(member.jid, holder.avatar);

		// The selection mark is reset on each bind and shown again only for selected members.
		holder.statusIcon.setVisibility(View.INVISIBLE);

		if (member.isSelected) {
			holder.statusIcon.setVisibility(View.VISIBLE);
		}

		// rowLayout is looked up only for new rows; recycled rows keep it in their holder.
		if (row == null) {
			holder.rowLayout = (RelativeLayout) out.findViewById(R.id.memberLayout);
		}

		// onClick reads the member back from this tag.
		holder.rowLayout.setTag(member);
		holder.rowLayout.setOnClickListener(this);

		UserProfileHelper.fetchVcardIfNeeded(new Jid(member.jid));

		if (member.isOwner) {
			holder.ownerIcon.setVisibility(View.VISIBLE);
			ThemeHelper.setTintedImage(holder.ownerIcon, R.drawable.group_owner_icon, ThemeHelper.getThemeColor());
		} else {
			holder.ownerIcon.setVisibility(View.GONE);
		}
		return out;
	}

	@Override
	public int getCount() {
		return visibleMembers.size();
	}

	@Override
	public Object getItem(final int position) {
		return visibleMembers.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are list positions, so they shift whenever filtering changes visibleMembers.
		return position;
	}

	@Override
	public void onClick(final View v) {
		final ContactRec member = (ContactRec) v.getTag();
		// The toggle is deferred to the main thread, where the adapter is refreshed.
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				toggleMember(member);
			}
		});
	}

	/**
	 * Filters adapter by start-with search
	 */
	public void filterMembers(final String search) {
		// The match is a locale-aware, case-insensitive prefix test on username or nickname. For
		// example, "an" matches "Anna" but not "Joanna". An empty search shows everyone.
		final String lowerCaseSearch = search.toLowerCase(App.getLocale());
		visibleMembers.clear();
		if (lowerCaseSearch.isEmpty()) {
			visibleMembers.addAll(allMembers);
		} else {
			for (final ContactRec rec : allMembers) {
				// && binds tighter than ||, so each name is null-checked before it is lowercased.
				if (rec.username != null && rec.username.toLowerCase(App.getLocale()).startsWith(lowerCaseSearch)
						|| rec.nickName != null && rec.nickName.toLowerCase(App.getLocale()).startsWith(lowerCaseSearch)) {
					visibleMembers.add(rec);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Flips isSelected on the given object. The adapter is refreshed only when an equal member is
	 * stored in allMembers.
	 */
	protected void toggleMember(final ContactRec member) {
		member.isSelected = !member.isSelected;

		//For contacts on visibleMembers that are not in contacts.
		if (allMembers.contains(member)) {
			final int position = allMembers.indexOf(member);
			allMembers.set(position, member);
			notifyDataSetChanged();
		}
	}

	/**
	 * Views cached once per row, so recycled rows skip findViewById.
	 */
	private static final class MemberViewHolder {
		ImageView avatar;
		ImageView statusIcon;
		ImageView ownerIcon;
		TextView nameText;
		RelativeLayout rowLayout;
	}
}
