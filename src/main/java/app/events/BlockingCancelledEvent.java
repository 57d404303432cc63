package app.events;

import app.profile.Jid;

/**
 * Blocking a contact was cancelled or failed.
 */
public final class BlockingCancelledEvent {
    public final Jid jid;

    public BlockingCancelledEvent(Jid jid) {
        this.jid = jid;
    }
}
