/*
 * Shows a title-less dialog of chat attachment and action buttons for the chat whose address comes
 * from the "jid" argument, and hands each tap to the hosting ChatActivity. onCreateView parses
 * that address once into a Jid and decides whether the add-friend button is wired or hidden.
 * onClick reuses the same Jid, so onCreateView must have run before any click arrives. The four
 * media buttons store the Jid in App.connectionManager and start an activity for result on the
 * activity itself. The other buttons open fragments or pickers through the activity, and each of
 * the seven buttons dismisses the dialog when clicked while the fragment is attached.
 */
package com.solrivia.ui.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.fragment.muc.MucEditMemberFragment;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ToastHelper;

import analytics.Analytics;
import app.database.RosterTable;
import app.context.CreateGroupFragment;
import app.profile.AccountJid;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.chat.model.UserRec;

import org.apache.android.xmpp.R;

public final class ChatPlusDialogFragment extends DismissibleDialogFragment implements View.OnClickListener {

    /**
     * The chat partner, group or broadcast parsed from the "jid" argument in onCreateView; every
     * click branch that needs a target reads it from here.
     */
    private Jid contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requesting FEATURE_NO_TITLE removes the dialog's title bar; getWindow can return null,
        // hence the check.
        Window window = this.getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        View rootView = inflater.inflate(R.layout.dialog_chat_plus_items, container);
        final View gallery = rootView.findViewById(R.id.gallery_idean);
        final View camera = rootView.findViewById(R.id.camera_idean);
        final View video = rootView.findViewById(R.id.video);
        final View recordVideo = rootView.findViewById(R.id.recordVideo);
        final View pushtotalk = rootView.findViewById(R.id.pushtotalk);
        final View addFriend = rootView.findViewById(R.id.add_friend_idean);
        final View stickers = rootView.findViewById(R.id.stickers_idean);

        // The "jid" argument decides both which buttons are shown and where the clicks lead, so it
        // is read before any listener is set.
        String jid = getArguments().getString("jid");
        contact = new Jid(jid);

        gallery.setOnClickListener(this);
        camera.setOnClickListener(this);
        stickers.setOnClickListener(this);

        try {
            // Because && binds tighter than ||, the button is hidden for any broadcast, and for a
            // group for which isSameContact with the user's own address is false; any other group
            // keeps the button.
            if (	contact.isGroup() && (!UserProfileHelper.isSameContact(contact, UserRec.getAddress())) ||
                    contact.isBroadcast()
            ) {
                addFriend.setVisibility(View.INVISIBLE);
            } else {
                // For a one-to-one chat while App.isOpenSolriviaActive() is true, the button stays
                // only for roster users of type SOLRIVIA.
                final boolean isNotSolriviaContact = !contact.isGroup() && !contact.isBroadcast() && App.isOpenSolriviaActive()
                        && RosterTable.getUserType(contact) != RosterTable.UserType.SOLRIVIA;
                if (isNotSolriviaContact) {
                    addFriend.setVisibility(View.INVISIBLE);
                } else {
                    addFriend.setOnClickListener(this);
                }
            }
        } catch (UserRec.JidNotSetException ignore) {
            addFriend.setVisibility(View.INVISIBLE);
        }

        // These three buttons, like gallery, camera and stickers, are wired whatever the chat
        // type.
        video.setOnClickListener(this);
        recordVideo.setOnClickListener(this);
        pushtotalk.setOnClickListener(this);

        return rootView;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // The cast assumes the host is a ChatActivity; a detached fragment gets null and the click
        // is ignored.
        ChatActivity activity = (ChatActivity) getActivity();

        if (activity != null) {
            switch (view.getId()) {
                case R.id.add_friend_idean:
                    // For a group the member editor opens with the same "jid" argument key; for a
                    // one-to-one contact other than the user's own account, group creation opens
                    // with the address as searchText; for the own account nothing opens after the
                    // dismiss.
                    DialogUtils.dismissDialogFragmentSafely(this);
                    if (contact.isGroup()) {
                        Fragment fragment = new MucEditMemberFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("jid", contact.toString());
                        fragment.setArguments(bundle);
                        activity.addFragment(fragment, true);
                    } else if (!AccountJid.isOwn(contact)) {
                        CreateGroupFragment groupFragment = new CreateGroupFragment();
                        groupFragment.searchText = contact.toString();
                        activity.pushFragment(groupFragment);
                    }
                    break;
                case R.id.gallery_idean:
                    // The result returns to the activity, not to this dialog, so the target chat
                    // is kept in App.connectionManager. Request codes 20001 to 20004 tell the four pickers
                    // apart.
                    App.connectionManager = contact;
                    ChatMediaHelper.pickImageForResult(activity, 20001);
                    DialogUtils.dismissDialogFragmentSafely(this);
                    Analytics.logEvent2("picking media", "message type", "photo");
                    break;
                case R.id.camera_idean:
                    // Same pattern as the gallery branch, with request code 20002 and the camera
                    // helper starting the capture.
                    App.connectionManager = contact;
                    ChatMediaHelper.startCameraForResult(activity, 20002);
                    DialogUtils.dismissDialogFragmentSafely(this);
                    Analytics.logEvent2("picking media", "message type", "photo");
                    break;
                case R.id.recordVideo:
                    App.connectionManager = contact;
                    Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // 10 * 1024 * 1024 is 10,485,760 bytes, passed as EXTRA_SIZE_LIMIT to ask the
                    // camera app to cap the recording at 10 MiB.
                    captureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10 * 1024 * 1024);
                    // Without an app for video capture, startActivityForResult throws
                    // ActivityNotFoundException; a toast explains it, and the dialog is still
                    // dismissed and the event still logged.
                    try {
                        activity.startActivityForResult(captureIntent, 20004);
                    } catch (ActivityNotFoundException e) {
                        ToastHelper.showToast(App.context, R.string.no_camera_app_toast, Toast.LENGTH_SHORT).show();
                    }
                    DialogUtils.dismissDialogFragmentSafely(this);
                    Analytics.logEvent2("picking media", "message type", "video");
                    break;
                case R.id.video:
                    App.connectionManager = contact;
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("video/*");
                    try {
                        activity.startActivityForResult(pickIntent, 20003);
                    } catch (ActivityNotFoundException e) {
                        ToastHelper.showToast(App.context, R.string.no_gallery_app_toast, Toast.LENGTH_SHORT).show();
                    }
                    DialogUtils.dismissDialogFragmentSafely(this);
                    Analytics.logEvent2("picking media", "message type", "video");
                    break;
                case R.id.pushtotalk:
                    DialogUtils.dismissDialogFragmentSafely(this);
                    // Push-to-talk opens only when the activity's current fragment is a
                    // ConversationFragment; otherwise the click only dismisses the dialog.
                    Fragment fragment = activity.getCurrentFragment();
                    if (fragment instanceof ConversationFragment) {
                        ((ConversationFragment) fragment).openSoundCandy();
                    }
                    break;
                case R.id.stickers_idean:
                    DialogUtils.dismissDialogFragmentSafely(this);
                    // The sticker picker has the same ConversationFragment condition, checked
                    // after the dialog is already dismissed.
                    if (activity.getCurrentFragment() instanceof ConversationFragment) {
                        DialogUtils.showStickerPicker(activity);
                    }
                    break;
            }
        }
    }

}
