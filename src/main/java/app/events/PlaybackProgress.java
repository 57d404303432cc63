package app.events;

/**
 * Posted on the event bus while an audio message plays: the position reached in milliseconds, or
 * -1 once playback has ended.
 */
public final class PlaybackProgress {
    public final String messageId;
    public final int percent;

    public PlaybackProgress(String messageId, int percent) {
        this.messageId = messageId;
        this.percent = percent;
    }
}
