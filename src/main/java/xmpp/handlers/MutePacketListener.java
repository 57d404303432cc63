/*
 * Applies mute settings that the push service pushes to this client. Packets whose sender does not
 * match the push-service JID are ignored, and so is any packet that is not a mute, unmute or
 * mute-get request. Unmute clears the stored mute. Mute and mute-get parse a UTC end time, then
 * pick a preset duration and store a start time equal to the end time minus that duration.
 */
package xmpp.handlers;

import app.database.VcardTable;
import app.profile.Jid;
import app.chat.model.PrefRec;

import com.solrivia.comm.xmpp.managers.MuteManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import packets.MuteGetRequest;
import packets.MuteRequest;
import packets.UnmuteRequest;

public final class MutePacketListener implements PacketListener{
    private static final String TAG = "MutePacketListener";
    
    @Override
    public final void processPacket(Packet packet) {
        // Only packets from the push-service JID, matched by bare address or by server part, are
        // handled.
        if(packet != null && isFromPushService(packet.getFrom())) {
            PrefRec mtInfo = null;
            if(packet instanceof MuteRequest) {
                MuteRequest muteRequest = (MuteRequest) packet;
                mtInfo = muteRequest.mtInfo;
            } else if(packet instanceof UnmuteRequest) {
                UnmuteRequest unmuteRequest = (UnmuteRequest) packet;
                mtInfo = unmuteRequest.mtInfo;                
            } else if(packet instanceof MuteGetRequest) {
                MuteGetRequest muteGetRequest = (MuteGetRequest) packet;
                mtInfo = muteGetRequest.mtInfo;                
            } else {
                return; // ignore non-mute requests
            }
            // A request without mute info changes nothing.
            if(mtInfo != null) {
                if(packet instanceof UnmuteRequest) {
                    // Unmuting writes null for both start time and duration.
                    VcardTable.updateMute(new Jid(mtInfo.key), null, null);
                } else {
                    try {
                        new StringBuilder("parsing mute packet ").append(packet).append(" with time=").append(mtInfo.value);
                        // The pattern needs literal "T" and "Z" characters and is read in UTC with
                        // English locale; any other form throws ParseException, and the packet is
                        // dropped.
                        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date muteTime = utcFormat.parse(mtInfo.value);

                        long currTime = System.currentTimeMillis();
                        // Starts with one hour and moves to eight hours if the one-hour end time
                        // is not after the mute time. It then moves to one week if the end time of
                        // the chosen duration is still not after it. When one hour is kept, the
                        // second check recomputes the same end time and changes nothing.
                        MuteManager.MuteDuration duration = 
                            MuteManager.MuteDuration.INTERVAL_ONE_HOUR;
                        Date endTime;
                        endTime = duration.getEndTime(currTime);
                        if(!endTime.after(muteTime)) {
                            duration = MuteManager.MuteDuration.INTERVAL_EIGHT_HOURS;
                        }
                        endTime = duration.getEndTime(currTime);
                        if(!endTime.after(muteTime)) {
                            duration = MuteManager.MuteDuration.INTERVAL_ONE_WEEK;
                        }

                        Calendar c = Calendar.getInstance();
                        c.setTime(muteTime);
                        // The start is the mute time minus the duration; for example, a mute time
                        // of 20:00 with a duration of 28,800,000 ms gives a start of 12:00. The
                        // int cast keeps values up to 2,147,483,647 ms, about 24.8 days, and a
                        // longer duration would wrap.
                        c.add(Calendar.MILLISECOND, (int) duration.getDurationMillis() * -1);
                        MuteManager.MuteSetting muteSetting =
                                new MuteManager.MuteSetting(c.getTimeInMillis(), duration);
                        new StringBuilder("mute start=").append(muteSetting.startTime).append(" duration=")
                                .append(muteSetting.duration.getDurationMillis());
                        boolean result = VcardTable.updateMute(new Jid(mtInfo.key),
                                muteSetting.startTime, muteSetting.duration);
                        new StringBuilder("mute start=").append(muteSetting.startTime).append(" duration=")
                                .append(muteSetting.duration.getDurationMillis()).append(" successful update=").append(result);
                    } catch (ParseException ex) {
                        // ignore packets with an invalid date
                    }
                }
            }
        }
    }

    /**
     * Returns false when either the sender or the configured push JID is null.
     */
    private static boolean isFromPushService(String from) {
        String pushJid = MuteManager.getPushServiceJid();
        return from != null && pushJid != null
                && (pushJid.equals(StringUtils.parseBareAddress(from))
                        || pushJid.equals(StringUtils.parseServer(from)));
    }
}
