package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A change of a group's name, avatar or cover (solrivia:muc:change-info, layout in
 * GroupInfoExtension); author is the member who made it.
 */
public final class ChangeInfoExtension extends GroupInfoExtension {
    public String author;

    public ChangeInfoExtension() {
        super("solrivia:muc:change-info");
    }

    @Override
    protected String attributesXml() {
        return Parsing.attribute("author", author);
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            final ChangeInfoExtension extension = new ChangeInfoExtension();
            extension.author = parser.getAttributeValue("", "author");
            return extension.parse(parser);
        }
    }
}
