package app.events;

import app.profile.Jid;

/**
 * The server confirmed blocking a contact.
 */
public final class BlockedEvent {
    public final Jid jid;

    public BlockedEvent(Jid jid) {
        this.jid = jid;
    }
}
