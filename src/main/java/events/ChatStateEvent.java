package events;

/**
 * The peer of the open conversation is typing (status 0) or paused (status 1).
 */
public final class ChatStateEvent {
    public final String jid;
    public final int status;

    public ChatStateEvent(String jid, int status) {
        this.jid = jid;
        this.status = status;
    }
}
