/*
 * Confirms forwarding a stored message to the chat from getJid, showing that chat's display name
 * in the prompt. On confirm, a background task started with AppUtils.execute2 looks up the
 * original by the "arg_message_asmack_msg_id" argument, builds a new outgoing MessageRec that
 * copies its type, media fields and text, and passes it to MessageSender.sendMessage; if the
 * lookup fails, an error toast is posted instead. Separately, a main-thread runnable dismisses the
 * dialog, goes back and opens the target conversation, so the navigation does not wait for the
 * send.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import app.chat.model.ChatRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ToastHelper;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.Packet;

public final class ForwardMessageDialog extends AlertDialogFragment
{

    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        final Jid jid = getJid();
        String displayName;
        final String msgId;
        Bundle arguments = getArguments();
        final ChatActivity activity;
        Runnable onConfirm;
        // A missing arguments bundle leaves msgId null, and confirming then shows the generic
        // error toast without sending anything.
        if (arguments == null)
            msgId = null;
        else
            msgId = arguments.getString("arg_message_asmack_msg_id");
        activity = (ChatActivity)getActivity();
        ChatRec chat = LegacyChatTable.getChat(jid.toString());
        // An unknown chat gives an empty display name, so the prompt is still formatted, just
        // without a name.
        if (chat == null)
            displayName = "";
        else
            displayName = chat.getDisplayName();
        onConfirm = new Runnable() {
            @Override
            public final void run()
            {
                // Cleared first, so every confirm path resets this flag, including the error
                // paths.
                ChatMediaHelper.busy = false;
                if (activity == null) {
                    if (activity != null)
                        ToastHelper.showToast(activity, App.context.getString(R.string.generic_error), 0).show();
                } else if (msgId == null) {
                    if (activity != null)
                        ToastHelper.showToast(activity, App.context.getString(R.string.generic_error), 0).show();
                } else {
                    AppUtils.execute2(new Runnable() {
                        @Override
                        public final void run()
                        {
                            MessageRec message = null;
                            // An empty msgId or a null jid skips the lookup, leaves message null
                            // and leads to the error toast below.
                            if (AppUtils.isNotEmpty(msgId) && jid != null)
                            {
                                MessageRec original = MessageTable.getMessageByAsmackId(msgId);
                                if (original == null)
                                {
                                    new StringBuilder("Message with asmackmsgid=").append(msgId).append(" not found");
                                } else
                                {
                                    // Status fields such as sent, read, sender and delivery are
                                    // set fresh rather than copied, so none of the original's
                                    // state carries over; only the content fields from type onward
                                    // come from the original.
                                    MessageRec forwarded = new MessageRec();
                                    forwarded.jid = jid.toString();
                                    // A new id from Packet.nextID is used as uniqueKey, so the
                                    // copy is stored and sent as a separate message from the
                                    // original.
                                    forwarded.uniqueKey = Packet.nextID();
                                    forwarded.isSent = true;
                                    forwarded.isRead = true;
                                    forwarded.retryCount = 1;
                                    forwarded.senderId = 0;
                                    forwarded.previewText = UserRec.getInstance().getPhoneNumber();
                                    forwarded.remoteId = "Android";
                                    forwarded.deliveryStatus = 0;
                                    forwarded.type = original.type;
                                    forwarded.mediaUrl = original.mediaUrl;
                                    forwarded.thumbnailPath = original.thumbnailPath;
                                    forwarded.attachmentPath = original.attachmentPath;
                                    forwarded.setMessage(original.message);
                                    message = forwarded;
                                }
                            }
                            if (message != null)
                            {
                                MessageSender.sendMessage(message, false);
                            } else
                            {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        if (activity != null)
                                            ToastHelper.showToast(activity, App.context.getString(R.string.generic_error), 0).show();
                                    }
                                };
                                // The error toast is posted to the main thread rather than shown
                                // directly from the execute2 task.
                                AppUtils.postToMainThread(runnable);
                            }
                        }

                    });
                    // Posted right after the send task is started, so the user reaches the target
                    // chat while the send may still be running; any error toast shows there.
                    Runnable runnable = new Runnable() {
                        @Override
                        public final void run()
                        {
                            DialogUtils.dismissDialogFragmentSafely(ForwardMessageDialog.this);
                            // Going back first leaves the current screen, and then
                            // openConversation opens the target chat.
                            activity.onBackNavigate();
                            ChatNavigator.openConversation(activity, jid, true);
                        }
                    };
                    AppUtils.postToMainThread(runnable);
                }
            }
        };
        return showFormattedAlert(R.string.forward_to_chat_confirm_header_text, R.string.forward_to_chat_confirm_text, displayName, R.string.forward_positive_button_text, onConfirm);
    }
}
