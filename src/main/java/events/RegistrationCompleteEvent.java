package events;

/**
 * The server accepted the account registration.
 */
public final class RegistrationCompleteEvent {
}
