/*
 * Plain mutable record for a contact's vcard: identity, presence, relationship flags, profile
 * links and free-text details. It has public fields with no validation or synchronization, so
 * callers read and fill them directly.
 */
package app.chat.model;

import com.solrivia.comm.xmpp.managers.MuteManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UserVcard {

    public String  jid;
    @Deprecated public String  nick;
    @Deprecated public String  mood;
    public String feature;
    public String  status;
    public String  country;
    public String region;
    public String city;
    public String updatedAt;

    public boolean blocked;
    public boolean starred;
    public boolean hidden;

    public String resource;
    public MuteManager.MuteDuration presenceStatus;
    public String  presenceText;
    public boolean online;
    public boolean away;
    public String group;

    public String  bioShort;
    public String  avatarLink;          // full address of the big avatar
    public String  avatarThumbLink;     // full address of the small avatar
    public String  coverLink;
    public String  coverThumbLink;

    public String            email;
    public String            website;
    public String            school;
    public String            work;
    public String            hobbies;
    public String            language;
    public String            timezone;

    /**
     * Leaves every field null or false, updatedAt included.
     */
    public UserVcard() {}

    public UserVcard(String jid) {
        this.jid = jid;
        // Stamps updatedAt with the creation time. Locale.US keeps the digits and separators fixed
        // whatever the device locale, so the text is in the same form on every device.
        this.updatedAt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US) .format(new Date());
    }

    @Override
    public final String toString() {
        // Prints jid, nick, feature, country and the four image links. Presence, relationship
        // flags and the free-text details are left out.
        return "[UserVcard jid=" + jid + " nick=" + nick + " feature=" + feature +
                " country=" + country + " avatarLink=" + avatarLink + " avatarThumbLink=" + avatarThumbLink +
                " coverLink=" + coverLink + " coverThumbLink=" + coverThumbLink + "]";
    }

}
