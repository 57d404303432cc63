package events;

/**
 * Something happened to a conversation's messages (type 1: a message was received).
 */
public final class MessageEvent {
    public final String jid;
    public final int type;

    public MessageEvent(String jid, int type) {
        this.jid = jid;
        this.type = type;
    }
}
