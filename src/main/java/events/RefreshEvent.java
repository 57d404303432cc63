package events;

/**
 * Screens should reload what they show (e.g. the theme changed).
 */
public final class RefreshEvent {
}
