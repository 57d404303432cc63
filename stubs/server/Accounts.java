package server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;

/**
 * Part of the chat-server stand-in: the accounts of all its domains, keyed by bare JID, with their
 * passwords (DIGEST-MD5 needs them in the clear) and the push registration each sent.
 */
public final class Accounts implements UserAuthorization, AccountManagement {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> pushRegistrations = new ConcurrentHashMap<String, Map<String, String>>();

    public void addUser(Entity jid, String password) {
        passwords.put(jid.getBareJID().getFullQualifiedName(), password);
    }

    public void changePassword(Entity jid, String password) throws AccountCreationException {
        if (!verifyAccountExists(jid)) {
            throw new AccountCreationException("no account " + jid);
        }
        addUser(jid, password);
    }

    public boolean verifyAccountExists(Entity jid) {
        return passwords.containsKey(jid.getBareJID().getFullQualifiedName());
    }

    public boolean verifyCredentials(Entity jid, String password, Object credentials) {
        return password != null && password.equals(password(jid.getBareJID().getFullQualifiedName()));
    }

    public boolean verifyCredentials(String username, String password, Object credentials) {
        return verifyCredentials(EntityImpl.parseUnchecked(username), password, credentials);
    }

    /** The password of a bare JID, or null when there is no such account. */
    public String password(String bareJid) {
        return passwords.get(bareJid);
    }

    public void remove(Entity jid) {
        String bare = jid.getBareJID().getFullQualifiedName();
        passwords.remove(bare);
        pushRegistrations.remove(bare);
    }

    void setPushRegistration(Entity jid, Map<String, String> attributes) {
        pushRegistrations.put(jid.getBareJID().getFullQualifiedName(), attributes);
    }

    /** The attributes of the last push registration (the token IQ) of a bare JID; empty if none. */
    public Map<String, String> pushRegistration(String bareJid) {
        Map<String, String> attributes = pushRegistrations.get(bareJid);
        return attributes == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(attributes);
    }
}
