/*
 * Background task that asks the channel service for the channel list if the connection is up, then
 * marks channels as synced in preferences.
 */
package app.sync;

import android.os.AsyncTask;

import push.PushTokenSender;

import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.packet.IQ;

public final class ChannelSyncTask extends AsyncTask<Void, Void, Void> {

  @Override
  protected final Void doInBackground(Void... params) {
    IQ channelGet = new PushTokenSender.ChannelListIQ(null);
    channelGet.setType(IQ.Type.GET);
    channelGet.setTo(Jid.getChannelServiceJid());
    XmppManager.sendIfConnected(channelGet);
    // The flag is set even when sendIfConnected had no connection to send on.
    App.prefs.edit().putBoolean("channels_synced", true).apply();

    return null;
  }
}
