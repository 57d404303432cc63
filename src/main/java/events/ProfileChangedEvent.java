package events;

/**
 * A profile image was uploaded or removed.
 */
public final class ProfileChangedEvent {
}
