package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * Publishes the user's position for the nearby search, or, without one, that the user does not
 * share it: {@code <query xmlns='solrivia:community:location'><location><latitude>..</latitude>
 * <longitude>..</longitude></location></query>}.
 */
public final class LocationPacket extends IQ {
    private final String location;

    public LocationPacket(double latitude, double longitude) {
        setType(IQ.Type.SET);
        location = "<location><latitude>" + latitude + "</latitude><longitude>" + longitude + "</longitude></location>";
    }

    public LocationPacket() {
        setType(IQ.Type.SET);
        location = "";
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:community:location\">" + location + "</query>";
    }
}
