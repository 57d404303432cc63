package org.apache.android.xmpp;

import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;

/**
 * What every job test does around each test: the stand-ins are up before it; after it the screens
 * it opened are closed and no connection of the app is left for the tests that follow in this JVM.
 */
abstract class JobTest {

  @Before
  public void standIns() throws Exception {
    Servers.up();
  }

  @After
  public void disconnect() {
    Device.closeScreens();
    XMPPConnection connection = XmppManager.getInstance().getConnection();
    if (connection != null) {
      Device.disconnect(connection);
    }
  }
}
