/*
 * Marks a deleted group with an empty x element in the solrivia:muc:destroy namespace. It carries
 * no data, so toXML returns a fixed string, and the Provider only runs Parsing.readText over the
 * element and ignores the result.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The group was deleted: {@code <x xmlns='solrivia:muc:destroy'/>}.
 */
public final class DestroyExtension implements PacketExtension {

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:destroy";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"solrivia:muc:destroy\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The returned text is discarded; the call is kept only for its effect on the parser's
            // position.
            Parsing.readText(parser);
            return new DestroyExtension();
        }
    }
}
