package ce;

import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.PushNotifications;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The closure a name stands for, as a trigger on new rows of message_table_2 that needs no screen:
 * the one XmppManager registers, "MessageNotificationClosure", tells the user of the messages that
 * arrive (PushNotifications decides whether a notification shows, for the chat of each new
 * message that someone else sent and that is not read yet).
 */
public final class ClosureWrapper extends Trigger<Object> {

    public ClosureWrapper(String name) {
        super(name, ColumnUtils.ClosureKind.INSERT, "message_table_2", "asmackmsgid", false);
        // It acts for the app itself, so it is always attached (TriggerManager holds it).
        attach(this);
    }

    @Override
    protected void onChanged(Object target, String[] keys) {
        Set<String> chats = new LinkedHashSet<String>();
        for (String key : keys) {
            MessageRec message = MessageTable.getMessageByAsmackId(key);
            if (message != null && !message.isSent && !message.isRead) {
                chats.add(message.jid);
            }
        }
        for (String jid : chats) {
            PushNotifications.notifyUnreadMessages(jid);
        }
    }
}
