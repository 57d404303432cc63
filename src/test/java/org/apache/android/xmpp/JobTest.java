package org.apache.android.xmpp;

import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;

/**
 * What every job test does around each test: the stand-ins are up before it; after it the pack
 * sync it started has ended, the screens it opened are closed and no connection of the app is left
 * for the tests that follow in this JVM.
 */
abstract class JobTest {

  @Before
  public void standIns() throws Exception {
    Servers.up();
  }

  @After
  public void disconnect() throws Exception {
    // the pack sync a connection started ends with its test: the app it reads from goes after it
    for (int i = 0; i < 1200 && CommunityJobsTest.<Boolean>field(SoundCandyManager.class, null, "syncing"); i++) {
      Thread.sleep(25);
      Device.run(25);
    }
    Device.closeScreens();
    XMPPConnection connection = XmppManager.getInstance().getConnection();
    if (connection != null) {
      Device.disconnect(connection);
    }
  }
}
