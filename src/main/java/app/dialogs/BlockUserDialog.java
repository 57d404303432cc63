/*
 * Asks the user to confirm blocking the contact from getJid and reports the outcome over the
 * EventBus. On confirm, a BlockRequest IQ of type SET with a random UUID packet id goes to
 * XmppManager.sendIfConnected. If that returns true, the block is logged to Analytics and
 * BlockedEvent is posted; otherwise BlockingCancelledEvent is posted. The dialog is dismissed
 * after either branch.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import analytics.Analytics;
import app.database.RosterTable;
import app.events.BlockingCancelledEvent;
import app.events.BlockedEvent;
import app.profile.Jid;

import com.solrivia.comm.xmpp.managers.BlockRequest;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import java.util.UUID;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;

public final class BlockUserDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        // Read once and declared final, so the confirm and cancel runnables both report on the
        // same address.
        final Jid jid = getJid();
        Runnable onConfirm = new Runnable() {
            @Override
            public final void run()
            {
                UUID uuid = UUID.randomUUID();
                IQ iq = new BlockRequest(jid);
                // Each confirm builds a fresh UUID string as packet id, so repeated block attempts
                // carry distinct ids.
                iq.setPacketID(uuid.toString());
                iq.setType(IQ.Type.SET);
                if (XmppManager.sendIfConnected(iq)) {
                    String s;
                    // The contact type is "friend" only when RosterTable finds the jid's string
                    // form; any other address, such as a stranger's, is logged as "other".
                    if (RosterTable.contactExists(jid.toString()))
                        s = "friend";
                    else
                        s = "other";
                    Analytics.logEvent2("block contact", new String[] {
                        "contact type", s
                    });
                    de.greenrobot.event.EventBus.getDefault().post(new BlockedEvent(jid));
                } else {
                    // When sendIfConnected returns false the request was not sent, so listeners
                    // get the same event as when the user cancels.
                    de.greenrobot.event.EventBus.getDefault().post(new BlockingCancelledEvent(jid));
                }
                // Placed after the if so that both the sent and the not-sent outcome close the
                // dialog.
                DialogUtils.dismissDialogFragmentSafely(BlockUserDialog.this);
            }
        };
        // Cancelling also posts BlockingCancelledEvent, so listeners get a result on every path.
        Runnable onCancel = new Runnable() {
            @Override
            public final void run()
            {
                BlockingCancelledEvent blockfailedevent = new BlockingCancelledEvent(jid);
                de.greenrobot.event.EventBus.getDefault().post(blockfailedevent);
            }
        };
        return createAlertDialog(getString(R.string.block_user_confirm_header_text), getString(R.string.block_user_confirm_text), R.string.positive_block_button_text, onConfirm, onCancel);
    }
}
