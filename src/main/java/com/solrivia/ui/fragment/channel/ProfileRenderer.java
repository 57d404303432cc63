/*
 * Fills ChannelProfileFragment's views from its profile field and is posted to the main thread
 * after each load or update. It sets the theme colour, title and name, the description, and the
 * web link. It also sets follow and unfollow visibility, then loads the avatar and cover. It does
 * nothing when no profile is loaded or the fragment's view is gone.
 */
package com.solrivia.ui.fragment.channel;

import android.view.View;
import android.widget.TextView;

import app.profile.AccountJid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;

import org.apache.android.xmpp.R;

final class ProfileRenderer implements Runnable {
    ProfileRenderer(ChannelProfileFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        if (fragment.profile != null) {
            View root = fragment.getView();
            // getView() is null when the view was destroyed before this posted runnable ran.
            if (root != null) {
                ChatActivity activity = (ChatActivity) fragment.getActivity();
                if (activity != null) activity.setThemeColor(App.context.getResources().getColor(R.color.light_gray));

                final String emptyDefault = "----";

                // An empty profile name keeps the previous channelName, which may still be the
                // empty default, for the username text.
                if (AppUtils.isNotEmpty(fragment.profile.name)) {
                        fragment.channelName = fragment.profile.name;
                        if (activity != null) {
                            fragment.title = fragment.channelName;
                            activity.toolbarHelper.setTitle(fragment.getTitle());
                        }
                }

                TextView tv = (TextView) root.findViewById(R.id.username);
                tv.setText(fragment.channelName);
                
                // The channel's rules serve as its description. A blank value shows "----"
                // instead.
                final String descriptionText = AppUtils.isNotBlank(fragment.profile.rules) ? fragment.profile.rules : emptyDefault;
                tv = (TextView) root.findViewById(R.id.description_text);
                tv.setText(descriptionText);

                if (AppUtils.isNotEmpty(fragment.webLink)) {
                    tv = (TextView) root.findViewById(R.id.weblink);
                    tv.setText(fragment.webLink);
                } else {
                    // Same view as R.id.weblink, held by the fragment since onViewCreated. It is
                    // hidden when no link came from the vCard.
                    fragment.weblink.setVisibility(View.GONE);
                }

                // For the account's own jid the buttons keep their layout state. Otherwise isAdmin
                // true shows unfollow and false shows follow.
                if (!AccountJid.isAccount(fragment.profile.jid)) {
                    if (fragment.profile.isAdmin) {
                        fragment.followButton.setVisibility(View.GONE);
                        fragment.unfollowButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        fragment.followButton.setVisibility(View.VISIBLE);
                        fragment.unfollowButton.setVisibility(View.GONE);
                    }
                }

                AvatarUtils.loadLargeAvatar(fragment.jid, fragment.profileImage);
                CoverLoader.getInstance().showCover(fragment.jid, fragment.coverImage, true, null);
            }
        }
    }

    final ChannelProfileFragment fragment;
}
