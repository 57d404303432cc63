/*
 * Confirms deleting one message, which is looked up once at creation from the "msg_id" argument.
 * On confirm, the work is handed to AppUtils.execute2: the archived copy is removed by the
 * message's uniqueKey through ArchiveRequests, then the local row is deleted, and for link-preview
 * messages the cached preview request is dropped. The dialog is dismissed straight after the
 * handoff, without waiting for that work.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import app.asset.AssetRequest;
import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.ArchiveRequests;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.LinkPreviewHelper;

import org.apache.android.xmpp.R;

public final class DeleteMessageDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        final MessageRec message;
        Runnable onConfirm;
        // The lookup happens when the dialog is built, not on confirm; an unknown id leaves
        // message null, and confirming then only closes the dialog.
        message = MessageTable.getMessageByAsmackId(getArguments().getString("msg_id"));
        onConfirm = new Runnable() {
            @Override
            public final void run()
            {
                if (message != null) {
                    AppUtils.execute2(new Runnable() {
                        @Override
                        public final void run()
                        {
                            // Both removals use the same captured record: the archive entry is
                            // removed by uniqueKey first, then the local row.
                            ArchiveRequests.removeArchivedMessage(message.uniqueKey);
                            MessageTable.deleteMessage(message);
                            // type 14 messages carry a link preview whose cached request is dropped too
                            if (message.type == 14) {
                                // The URL is pulled from the message text and used to find its
                                // AssetRequest; when none is found there is nothing to drop from
                                // the cache.
                                AssetRequest assetrequest = LinkPreviewHelper.findWebRequest(LinkPreviewHelper.extractUrl(message.message));
                                if (assetrequest != null)
                                    assetrequest.removeFromCache();
                            }
                        }

                    });
                }
                DialogUtils.dismissDialogFragmentSafely(DeleteMessageDialog.this);
            }
        };
        return showAlert(R.string.delete_message_confirm_header_text, R.string.delete_message_confirm_text, R.string.delete_positive_button_text, onConfirm);
    }
}
