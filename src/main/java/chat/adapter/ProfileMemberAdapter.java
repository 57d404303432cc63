/*
 * A tap opens the member's profile at once, and onClick calls toggleMember directly without the
 * main-thread post. Selection state is never changed.
 */
package chat.adapter;

import android.view.View;

import app.chat.model.ContactRec;
import app.chat.model.UserRec;

import app.profile.Jid;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ChatNavigator;

/**
 * Opens the profile of a tapped group member, unless it is the own user
 */
public final class ProfileMemberAdapter extends GroupMemberAdapter {

	public ProfileMemberAdapter(final ChatActivity context) {
		super(context, true);
	}

	@Override
	protected final void toggleMember(final ContactRec member) {
		// The user part of the member's JID is compared with the user's own phone number; a match
		// means the member is the user, and nothing opens.
		if (!UserRec.getInstance().getPhoneNumber().equals(new Jid(member.jid).getUser())) {
			ChatNavigator.openProfile(activity, member.jid, ChatNavigator.OpenSource.GROUP_PROFILE);
		}
	}

	@Override
	public final void onClick(final View v) {
		final ContactRec member = (ContactRec) v.getTag();
		toggleMember(member);
	}
}
