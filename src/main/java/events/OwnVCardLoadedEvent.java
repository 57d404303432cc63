package events;

/**
 * The own vCard was loaded from the server.
 */
public final class OwnVCardLoadedEvent {
}
