/*
 * Models one archived message wrapped in a result element and parses it from the stream. The
 * Provider reads the id attribute, then walks the stream until the result end tag, handing any
 * forwarded child to Smack's Forwarded provider. It builds an immutable ArchiveExtension from both
 * parts, and toXML rebuilds the element around the forwarded packet's own XML.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

/**
 * One message of the server archive: {@code <result xmlns='urn:xmpp:mam:tmp' id='archive id'>
 * <forwarded .../></result>}.
 */
public final class ArchiveExtension implements PacketExtension {
    public final String archiveId;
    private final Forwarded forwarded;

    public ArchiveExtension(String archiveId, Forwarded forwarded) {
        this.archiveId = archiveId;
        this.forwarded = forwarded;
    }

    public Forwarded getForwardedPacket() {
        return forwarded;
    }

    @Override
    public String getElementName() {
        return "result";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:tmp";
    }

    @Override
    public String toXML() {
        // Parsing.attribute supplies the id attribute text; the forwarded part is appended as the
        // XML that forwarded.toXML returns.
        return "<result xmlns=\"urn:xmpp:mam:tmp\"" + Parsing.attribute("id", archiveId) + ">" + forwarded.toXML() + "</result>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Read while the parser is still on the result start tag, before parser.next() moves
            // on; it is null when the attribute is absent.
            final String archiveId = parser.getAttributeValue("", "id");
            Forwarded forwarded = null;
            boolean done = false;
            while (!done) {
                final int eventType = parser.next();
                // If several forwarded children appear, the last one parsed is kept.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Forwarded.ELEMENT_NAME)) {
                    forwarded = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("result")) {
                    done = true;
                }
            }
            // Fails the parse instead of building an extension whose toXML would dereference a
            // null forwarded packet.
            if (forwarded == null) {
                throw new Exception("archive result without a forwarded message");
            }
            return new ArchiveExtension(archiveId, forwarded);
        }
    }
}
