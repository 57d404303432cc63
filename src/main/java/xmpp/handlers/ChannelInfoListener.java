/*
 * Handles packets from the official-channel server. It runs each one on a background task through
 * AppUtils.execute2. Register or unregister packets resend the push token, and a list packet syncs
 * the whole channel table. A get packet updates a single channel. A migration packet sets the
 * "migration_requested" flag, which MigrationRequester checks before asking again. Each channel
 * update writes a ChannelRec and a vcard, releases cached avatar or cover sessions, and clears
 * messages for channels that are not registered.
 */
package xmpp.handlers;

import app.chat.model.ChannelInfo;
import app.chat.model.ChannelRec;
import app.chat.model.UserVcard;
import app.database.ChannelTable;
import app.database.LegacyChatTable;
import app.database.VcardTable;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;

import java.util.List;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import push.PushTokenSender;

public final class ChannelInfoListener implements PacketListener{
    @Override
    public final void processPacket(final Packet packet) {
        if (packet == null) {
            return;
        }
        // Packets with an empty sender, or whose server part is not the official-channel host, are
        // dropped before any work is queued.
        if (!AppUtils.isNotEmpty(packet.getFrom())
                || !"official.im.messenger.example".equals(StringUtils.parseServer(packet.getFrom()))) {
            return;
        }
        // The packet is captured as final so the queued task can read it after processPacket
        // returns.
        AppUtils.execute2(new Runnable() {
            @Override
            public final void run() {
                if (packet instanceof packets.OfficialRegisterRequest || packet instanceof packets.OfficialUnregisterRequest) {
                    PushTokenSender.sendToken(packet.getFrom());
                } else if (packet instanceof packets.OfficialListRequest) {
                    List<ChannelInfo> channels = ((packets.OfficialListRequest) packet).channelInfos;
                    saveChannelList(channels);
                } else if (packet instanceof packets.OfficialGetRequest) {
                    final ChannelInfo channelInfo = ((packets.OfficialGetRequest) packet).channelInfo;
                    if (channelInfo != null) {
                        updateChannelInfo(channelInfo);
                    }
                } else {
                    if (packet instanceof packets.MigrateSubscriptionRequest) {
                        App.prefs.edit().putBoolean("migration_requested", true).apply();
                    }
                }
                }
            });
    }
    private static void saveChannelList(List<ChannelInfo> channels) {
        // An empty list returns before any table work, so an empty reply from the server never
        // deletes local channels.
        if (channels.isEmpty()) {
            return;
        }
        ChannelTable.prepareUpdate();
        // Starts from every channel JID stored locally; each JID the server still lists is removed
        // from this list, and whatever remains is deleted below.
        List<String> knownChannels = ChannelTable.getChannelJids();
        for (final ChannelInfo channelInfo : channels) {
            // Each channel update is queued as its own task instead of running inline in this
            // loop.
            AppUtils.execute2(new Runnable() {
                @Override
                public final void run() {
                    updateChannelInfo(channelInfo);
                }
            });
            if (knownChannels.contains(channelInfo.jid)) {
                // List.remove(Object) drops only the first match, so a JID stored twice locally
                // would leave one copy to be deleted.
                knownChannels.remove(channelInfo.jid);
            }
        }
        // channels no longer listed by the server are removed locally
        for (String channelJid : knownChannels) {
            // For example, if the local JIDs are [a, b, c] and the server lists [a, c], only b has
            // its messages removed and its row deleted.
            LegacyChatTable.removeMessagesFor(new Jid(channelJid));
            ChannelTable.deleteChannel(channelJid);
        }
    }
    private static void updateChannelInfo(ChannelInfo channelInfo) {
        // Server fields are stored under differently named record fields: title to name,
        // description to rules, notes to topic, avatarBucket to category, coverBucket to region,
        // and regStatus to isAdmin.
        ChannelRec channelRec = new ChannelRec();
        channelRec.jid = channelInfo.jid;
        channelRec.name = channelInfo.title;
        channelRec.rules = channelInfo.description;
        channelRec.topic = channelInfo.notes;
        channelRec.category = channelInfo.avatarBucket;
        channelRec.region = channelInfo.coverBucket;
        channelRec.isAdmin = channelInfo.regStatus;

        long successfullyInserted = ChannelTable.insertChannel(channelRec);
        // An insert result below 1 falls back to updating the existing row with the same record.
        if (successfullyInserted < 1) {
            ChannelTable.updateChannel(channelRec);
        }
        if (AppUtils.isNotEmpty(channelInfo.avatarBucket)) {
            // Cached avatar sessions for the JID are released only when the server sent an avatar
            // bucket; the cover cache at the next step follows the same rule.
            AvatarUtils.getInstance().releaseSessions(channelInfo.jid);
        }
        if (AppUtils.isNotEmpty(channelInfo.coverBucket)) {
            CoverLoader.getInstance().releaseSessions(channelInfo.jid);
        }
        long response = insertChannelVcard(channelInfo.jid, channelInfo.weblink);
        // Unlike the channel insert, a vcard insert is treated as failed only below 0, and the
        // fallback writes the weblink through updateGender.
        if (response < 0) {
            VcardTable.updateGender(channelInfo.jid, channelInfo.weblink);
        }
        if (!channelRec.isAdmin) { // not registered: drop the channel's messages
            LegacyChatTable.removeMessagesFor(new Jid(channelInfo.jid));
        }
    }
    /**
     * Builds a channel vcard marked online, with the given value stored as city and a nickname
     * taken from a string resource.
     */
    private static long insertChannelVcard(String from, String city) {
        UserVcard uVCard = new UserVcard(from);
        uVCard.online = true;
        uVCard.city = city;
        uVCard.nick = App.context.getString(R.string.solrivia_channel);
        return VcardTable.insertVcard(uVCard);
    }
}
