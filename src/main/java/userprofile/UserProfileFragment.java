package userprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.asset.HttpAssetRequest;
import app.image.ImageLoader;
import storage.JobExecutor;

import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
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
 * opens a chat with the user.
 */
public final class UserProfileFragment extends BaseProfileFragment {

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
