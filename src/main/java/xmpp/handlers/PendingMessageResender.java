/*
 * Resends messages still pending in MessageTable once a connection is connected and authenticated.
 * The work runs on a background task that waits one second and then loads the pending records.
 * Types 1, 4 and 5 go through uploadMediaAndSend, and every other type goes through sendMessage.
 * The syncing flag lets only one pass per listener instance run at a time.
 */
package xmpp.handlers;

import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public final class PendingMessageResender implements NewConnectionListener{

    /**
     * Read and written only inside blocks synchronized on this instance.
     */
    volatile boolean syncing = false;
    
    @Override
    public final void newConnection(final XMPPConnection conn) {
        if(conn != null && conn.isConnected() && conn.isAuthenticated()) {
            AppUtils.execute2(new Runnable() {
                public final void run() {
                    // The check and the set happen under one lock, so two connection events cannot
                    // both start a pass; a second event during a pass is skipped, not queued.
                    synchronized (PendingMessageResender.this) {
                        if(syncing) {
                            return;
                        }
                        syncing = true;
                    }
                    try {
                    AppUtils.sleepMillis(1000);
                    List<MessageRec> pendingUploadMsgs = MessageTable.getPendingMessages();
                    for (MessageRec messageRec : pendingUploadMsgs) {
                        switch (messageRec.type) {
                            case 1:
                            case 4:
                            case 5:
                                MessageSender.uploadMediaAndSend(messageRec, true);
                                break;
                            default:
                                MessageSender.sendMessage(messageRec, false);
                        }
                    }
                    } finally {
                    // Cleared in finally so that a failed send does not block every later pass.
                    synchronized (PendingMessageResender.this) {
                        syncing = false;
                    }
                    }
                }
            });
        }
    }
}
