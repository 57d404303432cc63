/*
 * Shows a channel's long-press menu in a no-title dialog that closes on an outside touch: the
 * channel name over a divider in the theme colour, a profile entry and a single follow or unfollow
 * button. The caller sets jid, name and joined before the dialog is shown, and onViewCreated reads
 * them. Each click dismisses the dialog first, then opens the profile, follows at once, or asks
 * for confirmation before unfollowing.
 */
package com.solrivia.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

import push.PushTokenSender;

/**
 * Long-press options of a channel in the channel list: open its profile, follow or unfollow it.
 */
public final class LongPressOptionsDialog extends DismissibleDialogFragment implements View.OnClickListener {
    /**
     * Set by the caller; name becomes the title and jid is the channel each action acts on.
     */
    public String jid;
    public String name;
    /** Whether the user follows the channel. */
    public boolean joined;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.long_press_options_channel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title_label)).setText(name);
        view.findViewById(R.id.title_divider).setBackgroundColor(ThemeHelper.getThemeColor());
        view.findViewById(R.id.profile).setOnClickListener(this);
        // Only one of the two buttons gets shown and a listener: unfollow when joined is true,
        // follow otherwise.
        View toggle = view.findViewById(joined ? R.id.unfollow_button : R.id.follow_button);
        toggle.setVisibility(View.VISIBLE);
        toggle.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The activity is read before the dismissal, and this cast requires the host to be a
        // ChatActivity.
        final ChatActivity activity = (ChatActivity) getActivity();
        DialogUtils.dismissDialogFragmentSafely(this);
        switch (view.getId()) {
            case R.id.profile:
                ChatNavigator.openProfile(activity, jid, ChatNavigator.OpenSource.CHANNEL_LIST);
                break;
            case R.id.follow_button:
                // Following takes effect straight away, while unfollowing below goes through a
                // confirmation dialog.
                PushTokenSender.followChannel(jid);
                break;
            case R.id.unfollow_button:
                DialogUtils.showUnfollowConfirm(jid, activity);
                break;
        }
    }
}
