package push;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Channel requests to the channel service ("official accounts"): list, get, follow (register),
 * unfollow (unregister), and handing this device's push token to a channel so that it can notify
 * it. The service's replies are parsed by OfficialIqProvider and handled in ChannelInfoListener.
 */
public final class PushTokenSender {

    private PushTokenSender() {
    }

    /** Sends this device's push token to the channel, if there is a token. */
    public static void send(String channelJid) {
        final String pushToken = FirebaseInstanceId.getInstance().getToken();
        if (AppUtils.isNotEmpty(pushToken) && AppUtils.isNotEmpty(channelJid)) {
            sendTo(channelJid, IQ.Type.SET, "<query xmlns=\"token\" value=\"" + StringUtils.escapeForXML(pushToken)
                    + "\" provider=\"firebase\"/>");
        }
    }

    public static void sendToken(String channelJid) {
        send(channelJid);
    }

    /** Follows the channel; the service confirms with solrivia:official:register, then the token is sent. */
    public static void followChannel(String channelJid) {
        sendTo(channelJid, IQ.Type.SET, "<query xmlns=\"solrivia:official:register\"/>");
    }

    /** Asks the channel service for the channel's current details (solrivia:official:get). */
    public static void syncChannel(String channelJid) {
        sendTo(channelJid, IQ.Type.GET, "<query xmlns=\"solrivia:official:get\"/>");
    }

    private static void sendTo(String to, IQ.Type type, final String childXml) {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return childXml;
            }
        };
        iq.setType(type);
        iq.setTo(to);
        XmppManager.sendIfConnected(iq);
    }

    /** The channel list request; the country (if any) picks the channels offered. */
    public static final class ChannelListIQ extends IQ {
        private final String countryCode;

        public ChannelListIQ(String countryCode) {
            this.countryCode = countryCode;
        }

        @Override
        public String getChildElementXML() {
            return countryCode == null ? "<query xmlns=\"solrivia:official:list\"/>"
                    : "<query xmlns=\"solrivia:official:list\" country=\"" + StringUtils.escapeForXML(countryCode) + "\"/>";
        }
    }

    /** Unfollows the channel given as the first parameter. */
    public static final class UnfollowTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... channelJids) {
            sendTo(channelJids[0], IQ.Type.SET, "<query xmlns=\"solrivia:official:unregister\"/>");
            return null;
        }
    }
}
