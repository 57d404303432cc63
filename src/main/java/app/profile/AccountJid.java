package app.profile;

import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.PushNotifications;

/**
 * The app's own system account ("the bot"): it sends the welcome and reminder messages, which are
 * stored locally as incoming messages of its chat, and it is the official channel. It is no
 * friend, takes no replies and its messages are never resent.
 */
public final class AccountJid {

    private static final String ACCOUNT = "system@chat.example";

    private AccountJid() {
    }

    public static String getAccountJid() {
        return ACCOUNT;
    }

    public static String getJid() {
        return ACCOUNT;
    }

    public static boolean isAccountJid(String jid) {
        return jid != null && ACCOUNT.equalsIgnoreCase(new Jid(jid).toString());
    }

    public static boolean isAccountJid(Jid jid) {
        return jid != null && isAccountJid(jid.toString());
    }

    public static boolean isAccount(String jid) {
        return isAccountJid(jid);
    }

    public static boolean isBotJid(String jid) {
        return isAccountJid(jid);
    }

    public static boolean isOwn(Jid jid) {
        return isAccountJid(jid);
    }

    /** Stores an incoming message of the given row type from the account; uniqueKey keeps it single. */
    public static void sendMessage(String text, int rowType, String uniqueKey) {
        MessageRec message = new MessageRec();
        message.jid = ACCOUNT;
        message.setMessage(text);
        message.type = rowType;
        message.uniqueKey = uniqueKey;
        MessageTable.saveMessage(message);
    }

    /** Stores the message like sendMessage and shows it as a notification. */
    public static void showNotification(String text, int rowType, String uniqueKey) {
        sendMessage(text, rowType, uniqueKey);
        PushNotifications.notifyUnreadMessages(ACCOUNT);
    }
}
