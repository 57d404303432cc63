/*
 * Carries the author jid of a group message as a solrivia:muc:meta-data attribute. The Provider
 * reads it, and toXML writes it back, omitting it when null.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Added by the group service to every group message: {@code <x xmlns='solrivia:muc:meta-data'
 * author='sender jid'/>}.
 */
public final class MucMetaDataExtension implements PacketExtension {
    public final String author;

    public MucMetaDataExtension(String author) {
        this.author = author;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:meta-data";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"solrivia:muc:meta-data\"" + Parsing.attribute("author", author) + "/>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // This is read while the parser is still on the start tag. The following readText then
            // moves to the end tag, and its text is dropped.
            final String author = parser.getAttributeValue("", "author");
            Parsing.readText(parser);
            return new MucMetaDataExtension(author);
        }
    }
}
