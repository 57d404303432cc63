/*
 * Confirms sharing content into the chat from getJid, with the chat's display name in the prompt.
 * The content comes from two arguments, an int type and a string payload. On confirm with a host
 * activity, types 0 and 2 send the payload as a message built by MessageSender.createMessage, and
 * type 1 parses it as a Uri for ChatMediaHelper.sendMedia, each through AppUtils.execute2. A
 * main-thread runnable then dismisses the dialog, clears the back stack and opens the target
 * conversation.
 */
package app.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import app.chat.model.ChatRec;
import app.database.LegacyChatTable;
import app.profile.Jid;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class ShareToChatDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        final Jid jid = getJid();
        Runnable onConfirm;
        int i;
        String displayName;
        String data;
        Bundle arguments = getArguments();
        // A missing bundle defaults to type 0 with a null payload, so confirming then only
        // navigates to the chat without sending.
        if (arguments == null)
            i = 0;
        else
            i = arguments.getInt("arg_message_type", 0);
        Bundle arguments1 = getArguments();
        if (arguments1 == null)
            data = null;
        else
            data = arguments1.getString("arg_message_data");
        final ChatActivity activity = (ChatActivity)getActivity();
        ChatRec chat = LegacyChatTable.getChat(jid.toString());
        if (chat == null)
            displayName = "";
        else
            displayName = chat.getDisplayName();
        // Copied into finals so the nested runnables can capture them.
        final int type = i;
        final String msg = data;
        onConfirm = new Runnable() {
            @Override
            public final void run()
            {
                // Without a host activity, confirming does nothing at all, not even dismissing the
                // dialog.
                if (activity != null) {
                    switch (type) {
                        case 0:
                        case 2:
                            // A null payload skips the send, but the navigation below still
                            // happens.
                            if (msg != null)
                                AppUtils.execute2(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        // The type is passed on to createMessage, so types 0 and 2
                                        // share this one path.
                                        MessageSender.sendMessage(MessageSender.createMessage(msg, jid, type), false);
                                    }

                                });
                            break;
                        case 1:
                            if (msg != null)
                                AppUtils.execute2(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        ChatMediaHelper.sendMedia(jid, Uri.parse(msg), 1);
                                    }

                                });
                            break;
                        // Any other type sends nothing, but the dialog still closes and the chat
                        // still opens.
                        default:
                            break;
                    }
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public final void run()
                        {
                            DialogUtils.dismissDialogFragmentSafely(ShareToChatDialog.this);
                            // The back stack is cleared before the conversation opens, so the chat
                            // is not stacked on the screens that led to the share.
                            activity.clearBackStack(true);
                            ChatNavigator.openConversation(activity, jid, true);
                        }

                    });
                }
            }

        };
        return showFormattedAlert(R.string.share_to_chat_confirm_header_text, R.string.share_to_chat_confirm_text, displayName, R.string.share_positive_button_text, onConfirm);
    }
}
