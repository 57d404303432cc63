/*
 * Immutable event that names an attachment by uniqueKey, carries a jid and the upload percent
 * reached; the constructor sets all three fields once.
 */
package events;

/**
 * Upload progress (percent) of a message's attachment.
 */
public final class UploadProgressEvent {
    public final String uniqueKey;
    public final int progress;
    public final String jid;

    public UploadProgressEvent(String uniqueKey, int progress, String jid) {
        this.uniqueKey = uniqueKey;
        this.progress = progress;
        this.jid = jid;
    }
}
