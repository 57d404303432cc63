package events;

/**
 * The account was removed from the server.
 */
public final class UnregisterEvent {
}
