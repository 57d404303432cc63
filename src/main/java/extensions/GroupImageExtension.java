/*
 * Holds the text of a server notice that a group avatar or cover changed. The Provider reads the
 * element's text through Parsing.readText, and toXML writes it back, XML-escaped, inside a
 * groupimage element.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server notice that a group avatar or cover changed: {@code <groupimage xmlns='groupimage'>text</groupimage>}.
 */
public final class GroupImageExtension implements PacketExtension {
    private final String text;

    public GroupImageExtension(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return "groupimage";
    }

    @Override
    public String getNamespace() {
        // Smack identifies extensions by element name plus namespace; here both are "groupimage".
        return "groupimage";
    }

    @Override
    public String toXML() {
        // The text is stored unescaped, so it is escaped here to keep the element well-formed.
        return "<groupimage xmlns=\"groupimage\">" + StringUtils.escapeForXML(text) + "</groupimage>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new GroupImageExtension(Parsing.readText(parser));
        }
    }
}
