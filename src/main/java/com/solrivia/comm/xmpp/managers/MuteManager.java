/*
 * Mutes and unmutes chats by sending SET IQs to the push service address, and decides locally
 * whether a stored mute is still active. MuteDuration converts between the three fixed lengths,
 * milliseconds and an end Date. Both the mute request body and isMuteActive compute the end
 * through getEndTime. muteChat and unmuteChat report only whether the packet was handed to the
 * connection, and log analytics only in that case.
 */
package com.solrivia.comm.xmpp.managers;

import analytics.Analytics;
import app.chat.model.ContactRec;
import app.profile.Jid;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class MuteManager {

    public enum MuteDuration {
        INTERVAL_ONE_HOUR, INTERVAL_EIGHT_HOURS, INTERVAL_ONE_WEEK;

        /**
         * Matches exact millisecond values only; anything else, for example 60000 or 0, falls back
         * to one hour.
         */
        public static MuteDuration fromMillis(int millis) {
            MuteDuration duration = null;
            switch (millis) {
                case 3600000:
                    duration = INTERVAL_ONE_HOUR;
                    break;
                case 28800000:
                    duration = INTERVAL_EIGHT_HOURS;
                    break;
                case 604800000:
                    duration = INTERVAL_ONE_WEEK;
                    break;
                default:
                    duration = INTERVAL_ONE_HOUR;
                    break;
            }
            return duration;
        }

        public long getDurationMillis() {
            // 3600000 ms is 60 × 60 × 1000, one hour; eight hours and one week (168 hours) scale
            // from it.
            long durationMillis = 1;
            switch (this) {
                case INTERVAL_ONE_HOUR:
                    durationMillis = 3600000;
                    break;
                case INTERVAL_EIGHT_HOURS:
                    durationMillis = 28800000;
                    break;
                case INTERVAL_ONE_WEEK:
                    durationMillis = 604800000;
                    break;
                default:
                    new StringBuilder("should never fail: ").append(this);
                    break;
            }
            return durationMillis;
        }

        /**
         * Adds whole hours to startTime; one week is added as 168 hours, so a start at 10:00 on a
         * Monday ends at 10:00 the next Monday.
         */
        public Date getEndTime(long startTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(startTime));

            if (this.equals(INTERVAL_ONE_HOUR)) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            } else if (this.equals(INTERVAL_EIGHT_HOURS)) {
                calendar.add(Calendar.HOUR_OF_DAY, 8);
            } else if (this.equals(INTERVAL_ONE_WEEK)) {
                calendar.add(Calendar.HOUR_OF_DAY, 24 * 7);
            }
            return calendar.getTime();
        }

    }

    /**
     * A mute start in epoch milliseconds, paired with its length.
     */
    public static final class MuteSetting {
        public long startTime;
        public MuteDuration duration;

        public MuteSetting(long startTime, MuteDuration duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }

    /**
     * Tells the push service that a contact's vCard was fetched, so it can refresh what it keeps
     * of that contact: {@code <query xmlns='solrivia:vcard:update'><item jid='..'/></query>}.
     */
    public static final class VcardUpdateIq extends IQ {
        private final String jid;

        public VcardUpdateIq(String jid) {
            this.jid = jid;
        }

        @Override
        public String getChildElementXML() {
            return "<query xmlns='solrivia:vcard:update'><item jid='" + StringUtils.escapeForXML(jid) + "'/></query>";
        }
    }

    /**
     * If no local domain is known, this yields push.null.
     */
    public static String getPushServiceJid() {
        return "push." + FederationUtils.getLocalDomainOrNull();
    }

    public static boolean muteChat(final String jid, final long muteStartTimne,
                                   final MuteDuration duration) {
        boolean result = false;

        // The body is built when the packet is serialized, so the end time is formatted at that
        // point, in UTC. A one-hour mute started at 10:00:00 UTC sends a time ending T11:00:00Z.
        IQ muteRequest = new IQ() {
            @Override
            public String getChildElementXML() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date muteTime = duration.getEndTime(muteStartTimne);

                return "<query xmlns='solrivia:mute'><item jid='" + StringUtils.escapeForXML(jid) + "' time='" +
                        dateFormat.format(muteTime) + "'/></query>";
            }
        };

        muteRequest.setType(IQ.Type.SET);
        muteRequest.setTo(getPushServiceJid());

        // True only means the IQ was sent; no server reply is awaited.
        if (XmppManager.sendIfConnected(muteRequest)) {
            result = true;

            String chatType = new Jid(jid).isGroup() ? "group" : "single";
            Analytics.logEvent2("mute chat", "chat type", chatType);
        }

        return result;
    }

    public static boolean unmuteChat(final String jid) {
        boolean result = false;

        IQ unmuteRequest = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='solrivia:unmute'><item jid='" + StringUtils.escapeForXML(jid) + "'/></query>";
            }
        };
        unmuteRequest.setType(IQ.Type.SET);
        unmuteRequest.setTo(getPushServiceJid());

        if (XmppManager.sendIfConnected(unmuteRequest)) {
            result = true;

            String chatType = new Jid(jid).isGroup() ? "group" : "single";
            Analytics.logEvent2("unmute chat", "chat type", chatType);
        }

        return result;
    }

    public static boolean isMuted(ContactRec contact) {
        boolean result = false;

        if (contact != null) {
            result = isMuteActive(contact.muteTimeStamp, contact.timeOffset);
        }

        return result;
    }

    /**
     * Both values must be non-null. The mute holds only while its end time is strictly after now,
     * so a one-hour mute from 09:00 is over at exactly 10:00.
     */
    public static boolean isMuteActive(Long muteTimeStamp, MuteDuration timeOffset) {
        boolean result = false;

        if (muteTimeStamp != null && timeOffset != null) {
            result = timeOffset.getEndTime(muteTimeStamp).after(new Date());
        }

        return result;
    }
}
