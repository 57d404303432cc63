/*
 * On an authenticated connection, sends the welcome messages once. It sends one message built from
 * five string resources joined by blank lines, then a second message, "bot_0", and then adds the
 * official channel. Finally it clears a preference that defaults to true, so later connections
 * skip all of this.
 */
package xmpp.handlers;

import app.database.ChannelTable;
import app.profile.AccountJid;

import com.solrivia.app.App;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPConnection;

public final class WelcomeBotSender implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        // Unlike the other requesters, conn is not checked for null before use.
        if(conn.isConnected() && conn.isAuthenticated()) {
            boolean notifiedNewUser = App.prefs.getBoolean("solrivia_bot", true);
            if (notifiedNewUser) {
                // send the welcome messages to the new user
                String message0 = App.context.getString(R.string.welcome_text_1)
                        + ("\n\n")
                        + App.context.getString(R.string.welcome_text_2)
                        + "\n\n"
                        + App.context.getString(R.string.welcome_text_3)
                        + "\n\n"
                        + App.context.getString(R.string.welcome_text_4)
                        + "\n\n"
                        + App.context.getString(R.string.welcome_text_5);
                AccountJid.sendMessage(message0, 0, Integer.toString(1));
                AccountJid.sendMessage("bot_0", 3, Integer.toString(2));
                ChannelTable.addOfficialChannel();
                // The flag is cleared only after the sends and the channel insert; if one of them
                // throws, the flag stays true and the welcome runs again on the next connection.
                App.prefs.edit().putBoolean("solrivia_bot", false).apply();
            }
        }
    }
}
