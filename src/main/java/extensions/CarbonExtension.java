/*
 * Represents a carbon copy of a message in either direction and parses it from the stream. The
 * Provider takes the direction from the current element's name, collects the forwarded child with
 * Smack's Forwarded provider, and stops at the end tag with that same name. toXML wraps the
 * forwarded packet's XML in the matching sent or received element.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

/**
 * XEP-0280 message carbon: {@code <sent|received xmlns='urn:xmpp:carbons:2'><forwarded .../></...>}.
 */
public final class CarbonExtension implements PacketExtension {
    /**
     * The constants are lower case because their names double as the XML element names, through
     * name() in getElementName and toString() in toXML.
     */
    public enum Direction {
        sent, received
    }

    private final Direction direction;
    private final Forwarded forwarded;

    public CarbonExtension(Direction direction, Forwarded forwarded) {
        this.direction = direction;
        this.forwarded = forwarded;
    }

    public Direction getDirection() {
        return direction;
    }

    public Forwarded getForwarded() {
        return forwarded;
    }

    @Override
    public String getElementName() {
        return direction.name();
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:carbons:2";
    }

    @Override
    public String toXML() {
        return "<" + direction + " xmlns=\"urn:xmpp:carbons:2\">" + forwarded.toXML() + "</" + direction + ">";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // valueOf throws IllegalArgumentException for any element name other than sent or
            // received; for example, "private" fails the parse.
            final Direction direction = Direction.valueOf(parser.getName());
            Forwarded forwarded = null;
            boolean done = false;
            while (!done) {
                final int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Forwarded.ELEMENT_NAME)) {
                    forwarded = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(direction.name())) {
                    done = true;
                }
            }
            // Without a forwarded child there is no message to copy, and toXML would fail on a
            // null forwarded packet.
            if (forwarded == null) {
                throw new Exception("carbon without a forwarded message");
            }
            return new CarbonExtension(direction, forwarded);
        }
    }
}
