package events;

/**
 * A sticker was picked in the sticker picker.
 */
public final class StickerSelectedEvent {
    public final String sticker;

    public StickerSelectedEvent(String sticker) {
        this.sticker = sticker;
    }
}
