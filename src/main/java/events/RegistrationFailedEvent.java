package events;

/**
 * The server refused the account registration.
 */
public final class RegistrationFailedEvent {
    public final String message;

    public RegistrationFailedEvent(String message) {
        this.message = message;
    }
}
