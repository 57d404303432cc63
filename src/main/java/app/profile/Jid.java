package app.profile;

import app.chat.model.UserRec;
import app.database.MucMemberTable;

/**
 * A parsed XMPP address: local part (user), domain and an optional resource, which is dropped.
 * Construction never throws: null, blank or malformed input gives an address that is not valid.
 * Groups live on a "groupchat." domain, channels on the "official." channel service. Several
 * members are the same value under the names the callers use.
 */
public final class Jid {

    /** The channel service, which also answers the channel list requests. */
    private static final String CHANNEL_SERVICE = "official.im.messenger.example";

    /** Local part, "" when the address has none. */
    public final String user;
    public final String localPart;
    /** Domain, "" when the input had none. */
    public final String domain;
    public final String server;
    /** Parsed with a non-empty domain. */
    public final boolean valid;
    /** A person: a local part on a domain that is neither a group nor a channel service. */
    public final boolean individual;
    /** A group or a channel, as opposed to a person. */
    public final boolean isGroup;
    private final boolean empty;

    public Jid(String address) {
        String bare = address == null ? "" : address.trim();
        empty = bare.isEmpty();
        int slash = bare.indexOf('/');
        if (slash >= 0) bare = bare.substring(0, slash);
        int at = bare.lastIndexOf('@');
        user = at < 0 ? "" : bare.substring(0, at);
        localPart = user;
        domain = bare.substring(at + 1);
        server = domain;
        valid = !domain.isEmpty() && !domain.contains(" ");
        individual = valid && !user.isEmpty() && !isGroup() && !isChannel();
        isGroup = isGroup() || isChannel();
    }

    /** Null-safe parse; a null address gives an empty one. */
    public static Jid parse(String address) {
        return new Jid(address);
    }

    /** The bare address, user@domain (or the domain alone); "" for an empty address. */
    @Override
    public String toString() {
        return user.isEmpty() ? domain : user + "@" + domain;
    }

    public String getBareJid() {
        return toString();
    }

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return user;
    }

    public String getUserPart() {
        return user;
    }

    public String getLocalpart() {
        return user;
    }

    public String getNode() {
        return user;
    }

    /** The local part; for a group it starts with the five-digit prefix (see hasPrefix). */
    public String getRawAddress() {
        return user;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isGroup() {
        return domain.startsWith("groupchat.");
    }

    public boolean isGroupChat() {
        return isGroup();
    }

    /** Group local parts are five random digits followed by the creator's phone number. */
    public boolean hasPrefix() {
        return isGroup();
    }

    public boolean isChannel() {
        return domain.startsWith("official.");
    }

    public boolean isUser() {
        return individual;
    }

    public boolean isPerson() {
        return individual;
    }

    public boolean isDomainOnly() {
        return valid && user.isEmpty();
    }

    /** No broadcast addresses exist in this app. */
    public boolean isBroadcast() {
        return false;
    }

    /** This is the signed-in user's own address. */
    public boolean isSelf() {
        return toString().equals(new Jid(UserRec.getInstance().getJidSafe()).toString());
    }

    /** A group this user created: the local part after the prefix is the own phone number. */
    public boolean isOwnedGroup() {
        String own = new Jid(UserRec.getInstance().getJidSafe()).user;
        return isGroup() && user.length() > 5 && !own.isEmpty() && user.substring(5).equals(own);
    }

    /** A group with no stored members left. */
    public boolean isDeletedGroup() {
        return isGroup() && MucMemberTable.getInstance().getMembers(toString()).isEmpty();
    }

    /** The name shown for a contact that has none: the local part (the phone number). */
    public String getDefaultName() {
        return user.isEmpty() ? domain : user;
    }

    public String getDisplayName() {
        return getDefaultName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static String getChannelServiceJid() {
        return CHANNEL_SERVICE;
    }

    public static String getServer() {
        return CHANNEL_SERVICE;
    }

    /** The signed-in user's own address, or null before it is set. */
    public static String getCurrentJid() {
        return UserRec.getInstance().getJidSafe();
    }
}
