/*
 * Confirms leaving or deleting the group chat from getJid, picking the prompt text and the action
 * from the same two checks. When the group jid matches the user's own address, or isOwnedGroup is
 * true, confirming calls GroupManager.destroyGroup; otherwise it calls leaveGroup. Afterwards the
 * host ChatActivity navigates back on the main thread and the dialog dismisses itself. The title
 * comes from a string argument.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import app.chat.model.UserRec;
import app.profile.Jid;
import app.profile.UserProfileHelper;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.GroupManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class LeaveGroupDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        // Starts at 0, but each branch, including the catch, sets a real button label before use.
        int buttonResId = 0;
        int messageResId;
        final Jid jid = getJid();
        try {
            // Three outcomes: own address gives the delete-group text and button; an owned group
            // gives the leave-and-kill text with the leave button; any other group gives the plain
            // leave text.
            if (UserProfileHelper.isSameContact(jid, UserRec.getAddress())) {
                buttonResId = R.string.long_press_delete_group;
                messageResId = R.string.delete_group_confirm_text;
            } else {
                if (jid.isOwnedGroup())
                    messageResId = R.string.leave_and_kill_group_confirm_text;
                else
                    messageResId = R.string.leave_group_confirm_text;
                buttonResId = R.string.long_press_leave_group;
            }
        } catch (UserRec.JidNotSetException jidnotsetexception) {
            // Without a local jid the text matches the plain leave used at confirm time.
            messageResId = R.string.leave_group_confirm_text;
            buttonResId = R.string.long_press_leave_group;
        }
        final ChatActivity activity = (ChatActivity)getActivity();
        Runnable onConfirm = new Runnable() {
            @Override
            public final void run()
            {
                try {
                    // The checks run again when confirm is pressed rather than reusing the
                    // creation-time result, so the action follows the state at that moment.
                    if (UserProfileHelper.isSameContact(jid, UserRec.getAddress())) {
                        GroupManager.destroyGroup(jid.toString());
                    } else if (jid.isOwnedGroup()) {
                        GroupManager.destroyGroup(jid.toString());
                    } else {
                        GroupManager.leaveGroup(jid.toString());
                    }
                } catch (UserRec.JidNotSetException exception) {
                    // Without a local jid the group is only left, never destroyed, which matches
                    // the plain-leave text picked in that case.
                    GroupManager.leaveGroup(jid.toString());
                }
                // Back navigation runs only when a host activity was present at creation.
                if (activity != null)
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public final void run()
                        {
                            activity.onBackNavigate();
                        }
                    });
                DialogUtils.dismissDialogFragmentSafely(LeaveGroupDialog.this);
            }
        };
        return showMessageAlert(getArguments().getString("solrivia_param_TEXT"), getString(messageResId), buttonResId, onConfirm);
    }
}
