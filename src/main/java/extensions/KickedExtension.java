/*
 * Marks that the user was removed from a group. The element has no data, so toXML emits a fixed
 * empty tag and the Provider returns a fresh instance.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The user was removed from the group: {@code <x xmlns='solrivia:muc:kicked'/>}.
 */
public final class KickedExtension implements PacketExtension {

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:kicked";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"solrivia:muc:kicked\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The text is discarded; the call only advances the parser to the element's end tag.
            Parsing.readText(parser);
            return new KickedExtension();
        }
    }
}
