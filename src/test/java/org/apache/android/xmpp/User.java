package org.apache.android.xmpp;

import app.chat.model.UserRec;
import app.database.DatabaseHelper;
import app.profile.UserProfileHelper;

import com.solrivia.comm.xmpp.managers.XmppManager;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The app's own user, signed in the way verification leaves it: the account registered and logged
 * in through XmppManager with the PIN-mixed password, the profile named, the device settled.
 */
final class User {

  private User() {}

  static void loggedIn(String number, String name) throws Exception {
    signedOut();
    UserRec user = UserRec.getInstance();
    user.setPhoneNumber(number);
    user.password = UserProfileHelper.mixId(number, "1234");
    user.countryCode = "SE";
    user.name = name;
    user.vcardStatus = 2;
    user.reloadProfile();
    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("request", "sms");
    attributes.put("device", "android");
    try {
      XmppManager.getInstance().registerUser(attributes);
    } catch (XMPPException existing) {
      // 409: the account is there already, with this password now
    }
    XmppManager.getInstance().loginUser();
    Device.settle();
  }

  /**
   * The device as a new install has it: no profile, so the app starts no connection, none left
   * from the user before (a reconnect of theirs may still land), and no messages of theirs waiting
   * to be sent again.
   */
  static void signedOut() throws Exception {
    UserRec.getInstance().resetProfile();
    for (int quiet = 0; quiet < 40; ) {
      XMPPConnection old = XmppManager.getInstance().getConnection();
      if (old != null) {
        Device.disconnect(old);
        quiet = 0;
      } else {
        quiet++;
      }
      Thread.sleep(25);
    }
    DatabaseHelper.getWrapper().execSql("DELETE FROM message_table_2");
  }
}
