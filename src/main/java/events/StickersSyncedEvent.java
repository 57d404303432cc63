package events;

/**
 * The sticker library finished syncing.
 */
public final class StickersSyncedEvent {
}
