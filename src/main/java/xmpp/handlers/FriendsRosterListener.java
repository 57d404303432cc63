/*
 * Keeps the local roster tables in step with the XMPP roster. On each new connection it registers
 * itself on that connection's roster and calls ContactSyncService.startSyncIfStale. Added and
 * updated entries are looked up in RosterManager.getRoster(), not in the connection's roster, and
 * written to the database one by one. entriesDeleted and presenceChanged change no stored state.
 */
package xmpp.handlers;

import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.service.contacts.ContactSyncService;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public final class FriendsRosterListener implements NewConnectionListener, RosterListener{
    private static final String TAG = "FriendsListener";

    @Override
    public final void newConnection(XMPPConnection conn) {
        // Each connection has its own roster, so the listener is added once per connection.
        conn.getRoster().addRosterListener(this);
        ContactSyncService.startSyncIfStale();
    }


    @Override
    public final void entriesAdded(Collection<String> addresses) {
        Roster roster = RosterManager.getRoster();
        // If RosterManager has no roster, the whole batch of addresses is skipped.
        if (roster != null) {
            for (String user : addresses) {
                // Smack returns null for an address not in the roster, and that null is passed
                // unchanged to updateDbFromEntry.
                RosterEntry entry = roster.getEntry(user);
                RosterManager.updateDbFromEntry(entry);
            }
        }
    }


    @Override
    public final void entriesUpdated(Collection<String> addresses) {
        Roster roster = RosterManager.getRoster();
        if (roster != null) {
            // Same lookup and write as entriesAdded; updates and additions are stored the same
            // way.
            for (String user : addresses) {
                RosterEntry entry = roster.getEntry(user);
                RosterManager.updateDbFromEntry(entry);
            }
        }
    }

    @Override
    public final void entriesDeleted(Collection<String> addresses) {
    }

    @Override
    public final void presenceChanged(Presence presence) {
        new StringBuilder("presenceChanged: ")
                .append(presence == null ? "n/a" : presence.getFrom() + " " + presence.toString());
    }
}
