/*
 * Shows one channel's profile, named by the "jid" argument, with follow, unfollow, avatar, cover
 * and web-link actions. onViewCreated reads the arguments, registers this instance with the roster
 * subscriptions and wires the views. It then starts ProfileLoadTask, which reads the channel
 * record and vCard off the main thread and asks for a channel sync. When a record is found, it is
 * stored in profile and ProfileRenderer is posted to fill the views. The package-visible fields
 * (jid, webLink, channelName, profile and the views) are shared with ProfileRenderer, which reads
 * and writes them.
 */
package com.solrivia.ui.fragment.channel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ChannelRec;
import app.chat.model.ContactRec;
import app.chat.model.UserVcard;
import app.database.ChannelTable;
import app.database.RosterTable;
import app.database.VcardTable;
import app.profile.Jid;

import push.PushTokenSender;

import ce.Subscriptions;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.OnItemSelectedListener;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import org.apache.android.xmpp.R;

public final class ChannelProfileFragment extends AbstractBaseFragment implements View.OnClickListener, OnItemSelectedListener {
    
    /**
     * Empty defaults let the isEmpty and isNotEmpty checks work before the arguments are read or
     * the vCard is loaded.
     */
    String          jid         = "";
    String          webLink     = "";
    String          channelName = "";
    
    ChannelRec        profile;
    
    ImageView       profileImage;
    ImageView       coverImage;
    JButton         followButton;
    JButton         unfollowButton;
    TextView        weblink;
    
    /**
     * When true, following a channel returns to the previous screen instead of opening a
     * conversation with it.
     */
    private boolean               startChatGoesBack;
    private ProfileLoadTask       profileLoadTask;

    static {
        Subscriptions.register("ChannelProfileFragment", RosterTable.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenTag = "channel profile";
        return inflater.inflate(R.layout.channel_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        jid               = getArguments().getString("jid");
        startChatGoesBack = getArguments().getBoolean("start_chat_goes_back");
        
        // Passes this instance, which implements OnItemSelectedListener, alongside the class-load
        // registration that had no listener.
        Subscriptions.register("ChannelProfileFragment", RosterTable.getInstance(), this);
        
        followButton   = (JButton) view.findViewById(R.id.follow_button);
        followButton.setOnClickListener(this);
        followButton.setDrawable(ThemeHelper.getOutlinedButtonDrawable(getActivity()));
        unfollowButton   = (JButton) view.findViewById(R.id.unfollow_button);
        unfollowButton.setOnClickListener(this);
        unfollowButton.setDrawable(ThemeHelper.getOutlinedButtonDrawable(getActivity()));
        weblink        = (TextView) view.findViewById(R.id.weblink);
        weblink.setOnClickListener(this);

        profileImage   = (ImageView) view.findViewById(R.id.ProfileImage);
        profileImage.setOnClickListener(this);
        coverImage     = (ImageView) view.findViewById(R.id.cover_image);
        coverImage.setOnClickListener(this);

        // A cancelled AsyncTask does not run onPostExecute, so only the newest load can set
        // profile and render.
        if (profileLoadTask != null && !profileLoadTask.isCancelled()) profileLoadTask.cancel(true);
        profileLoadTask = new ProfileLoadTask();
        profileLoadTask.execute(new Void[0]);
    }
    
    @Override
    public final void onKeyEvent(int keyCode, KeyEvent event) {
        // Before the default key handling, the back stack is cleared only when a profile is loaded
        // and its isAdmin is false.
        if (profile != null) {
            if (!profile.isAdmin) {
                ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null)
                    activity.clearBackStack(false);
            }
        }
        super.onKeyEvent(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cover_image:
        	AppUtils.openSenderAvatar((ChatActivity) getActivity(), jid);
            break;
        case R.id.follow_button:
            // Buttons are swapped at once, before the follow request, so the screen does not wait
            // for the server.
            followButton.setVisibility(View.GONE);
            unfollowButton.setVisibility(View.VISIBLE);
            PushTokenSender.followChannel(jid);
            ChatActivity activity = (ChatActivity) getActivity();
            // getActivity() is null once the fragment is detached. In that case navigation is
            // skipped, but the follow request was already sent.
            if (activity != null) {
                if (startChatGoesBack) {
                    activity.onBackNavigate();
                }
                else
                    ChatNavigator.openConversation(activity, new Jid(jid), false);
            }
            break;
        case R.id.unfollow_button:
            // Unlike follow, the buttons are left as they are here. Only the confirmation dialog
            // acts on the unfollow.
            DialogUtils.showUnfollowConfirm(jid, getActivity());
            break;
        case R.id.ProfileImage:
            AppUtils.openSenderProfile((ChatActivity) getActivity(), jid);
            break;
        case R.id.weblink:
            // An empty webLink does nothing. ProfileRenderer also hides this view in that case.
            if (AppUtils.isNotEmpty(webLink)) {
                Bundle args = new Bundle();
                args.putString("channel_name", channelName);
                args.putString("channel_web_link", webLink);
                ChannelWebFragment fragment = new ChannelWebFragment();
                fragment.setArguments(args);
                // Reuses the activity variable declared in the follow case, since both cases share
                // one switch scope.
                activity = (ChatActivity) getActivity();
                if (activity != null) {
                    activity.addFragment(fragment, true);
                }
            }
            break;
        }
    }

    public final void onItemSelected(final ContactRec contact) {
        if (contact instanceof ChannelRec) {
            // Only updates for the channel already shown are applied. Others are ignored.
            if (contact.equals(profile)) {
            	AppUtils.postToMainThread(new Runnable() {
            		public void run() {
		                // profile is replaced on the main thread, and rendering is posted after
		                // it, so ProfileRenderer reads the new record.
		                profile = (ChannelRec) contact;
		                AppUtils.postToMainThread(new ProfileRenderer(ChannelProfileFragment.this));
            		}
            	});
            }
        }
    }

    private final class ProfileLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            ChannelRec            rec   = null;
            // With an empty jid no lookup or sync runs. null is returned, and nothing is rendered.
            if (!jid.isEmpty()) {
                rec = ChannelTable.getInstance().getChannel(jid);
                UserVcard vcard = VcardTable.getVcard(jid);
                // The web link comes from the vCard's city field. It is written here on the
                // background thread, before the renderer reads it.
                if (vcard != null && AppUtils.isNotEmpty(vcard.city))
                    webLink  = vcard.city;
                // A sync is requested on every load, even when no local record was found.
                PushTokenSender.syncChannel(jid);
            }
            return rec;
        }

        @Override
        protected void onPostExecute(Object o) {
            ChannelRec rec = (ChannelRec) o;
            // A missing record leaves any earlier profile in place and skips rendering.
            if (rec != null) {
                profile = rec;
                AppUtils.postToMainThread(new ProfileRenderer(ChannelProfileFragment.this));
            }
        }

    }

}
