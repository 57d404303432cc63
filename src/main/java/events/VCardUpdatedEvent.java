package events;

/**
 * A contact's vCard was fetched and stored.
 */
public final class VCardUpdatedEvent {
    public final String jid;

    public VCardUpdatedEvent(String jid) {
        this.jid = jid;
    }
}
