/*
 * Confirms clearing the stored messages of one chat. On confirm it logs the chat kind to
 * Analytics, calls LegacyChatTable.removeMessagesFor on the jid and dismisses itself. When the
 * boolean argument "arg_need_go_back_after_action" is true, it also posts onBackNavigate on the
 * hosting ChatActivity to the main thread.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import analytics.Analytics;
import app.database.LegacyChatTable;
import app.profile.Jid;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class DeleteChatDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        final Jid jid = getJid();
        final ChatActivity activity;
        // Taken at creation time and captured by the confirm runnable; the cast requires the host
        // to be a ChatActivity.
        activity = (ChatActivity)getActivity();
        return showAlert(R.string.delete_chat_confirm_header_text_v2, R.string.delete_chat_confirm_text, R.string.delete_positive_button_text, new Runnable() {
            @Override
            public final void run()
            {
                final String chatType;
                // Group is tested before channel, so a jid for which both isGroup and isChannel
                // return true is logged as "group".
                if (jid.isGroup())
                    chatType = "group";
                else
                if (jid.isChannel())
                    chatType = "channel";
                else
                    chatType = "single";
                Analytics.logEvent2("delete chat", new String[] {
                    "chat type", chatType
                });
                LegacyChatTable.removeMessagesFor(jid);
                DialogUtils.dismissDialogFragmentSafely(DeleteChatDialog.this);
                // Going back needs a host activity plus the flag; missing arguments or a false
                // flag leave the user on the current screen with the chat emptied.
                if (activity != null && getArguments() != null && getArguments().getBoolean("arg_need_go_back_after_action", false))
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public final void run()
                        {
                            activity.onBackNavigate();
                        }
                    });
            }
        });
    }
}
