package events;

/**
 * An SMS arrived on the device.
 */
public final class SmsReceivedEvent {
    public final String address;
    public final String body;

    public SmsReceivedEvent(String address, String body) {
        this.address = address;
        this.body = body;
    }
}
