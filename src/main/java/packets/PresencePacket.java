package packets;

import org.jivesoftware.smack.packet.Presence;

/**
 * The user's own presence. Offline shows as extended away, so the server and contacts know the
 * app is only reachable through push.
 */
public final class PresencePacket extends Presence {

    public PresencePacket(Presence.Type type) {
        super(type);
    }

    public void setOffline(boolean offline) {
        setMode(offline ? Presence.Mode.xa : Presence.Mode.available);
    }
}
