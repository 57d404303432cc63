package events;

/**
 * The own avatar changed.
 */
public final class AvatarChangedEvent {
}
