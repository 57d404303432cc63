package userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.asset.HttpAssetRequest;
import app.chat.model.UserRec;
import app.image.ImageLoader;
import storage.JobExecutor;

import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.service.social.ReactionService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.BaseProfileFragment;
import com.solrivia.ui.util.ChatNavigator;

import app.profile.Jid;

import org.apache.android.xmpp.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Another user's profile page as a community page shows it: name, photo and distance from the
 * arguments "jid", "profile_image_url", "profile_name" and "distance" (km); the message button
 * opens a chat with the user, the reaction buttons send the user a reaction.
 */
public final class UserProfileFragment extends BaseProfileFragment {

	/** The reaction buttons, in the order of the reaction types 1 (love), 2 (like), 3 (smile). */
	private static final int[] REACTION_BUTTONS = {R.id.reaction_love, R.id.reaction_like, R.id.reaction_smile};
	private static final int[] STATIC_ICONS = {R.drawable.reaction_heart_static, R.drawable.reaction_thumb_static,
			R.drawable.reaction_smiley_static};
	private static final int[] ACTIVE_ICONS = {R.drawable.reaction_heart_active, R.drawable.reaction_thumb_active,
			R.drawable.reaction_smiley_active};

	/** As a page of another screen ("is_dialog"), the page leaves that screen's toolbar alone. */
	@Override
	public void configureToolbar(ChatActivity activity) {
		if (getArguments() == null || !getArguments().getBoolean("is_dialog")) {
			super.configureToolbar(activity);
		}
	}

	/** Sends a reaction to the user; the one already given is taken back (type 0). */
	private void react(int type) {
		final int given = SocialContract.SentReactions.getYourReactionType(getActivity().getContentResolver(), jid);
		final int sent = given == type ? 0 : type;
		getActivity().startService(new Intent(getActivity(), ReactionService.class)
				.setAction("com.solrivia.intent.action.SEND_REACTION")
				.putExtra("com.solrivia.intent.extra.JID", jid)
				.putExtra("com.solrivia.intent.extra.REACTION_TYPE", sent)
				.putExtra("com.solrivia.intent.extra.PROFILE_NAME", UserRec.getInstance().name));
		showReaction(sent);
	}

	/** Marks the button of the reaction given (0: none). */
	private void showReaction(int type) {
		for (int i = 0; i < REACTION_BUTTONS.length; i++) {
			((ImageView) getView().findViewById(REACTION_BUTTONS[i]))
					.setImageResource(type == i + 1 ? ACTIVE_ICONS[i] : STATIC_ICONS[i]);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Bundle args = getArguments();
		if (args == null) {
			return;
		}
		nameView.setText(args.getString("profile_name"));
		title = AppUtils.nullToEmpty(args.getString("profile_name"));
		final TextView distanceView = (TextView) view.findViewById(R.id.distance);
		if (distanceView != null && args.containsKey("distance")) {
			distanceView.setText(CommunityIntents.formatDistance(getActivity(), args.getFloat("distance")));
		}
		final String imageUrl = args.getString("profile_image_url");
		if (AppUtils.isNotEmpty(imageUrl)) {
			try {
				JobExecutor.submit(new HttpAssetRequest(new URL(imageUrl)), ImageLoader.bindView(profileLinkView));
			} catch (MalformedURLException e) {
				// the avatar loaded by the base class stays
			}
		}
		view.findViewById(R.id.reaction_buttons).setVisibility(View.VISIBLE);
		for (int i = 0; i < REACTION_BUTTONS.length; i++) {
			final int type = i + 1;
			view.findViewById(REACTION_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					react(type);
				}
			});
		}
		showReaction(SocialContract.SentReactions.getYourReactionType(getActivity().getContentResolver(), jid));
		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.isNotEmpty(jid)) {
					ChatNavigator.openConversation((ChatActivity) getActivity(), new Jid(jid), false);
				}
			}
		});
	}
}
