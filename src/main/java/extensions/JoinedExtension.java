/*
 * Wraps a server's joined notice text as a <joined> extension. The Provider reads the element's
 * direct text, skipping any child elements, and toXML writes it back XML-escaped.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server notice that a contact joined: {@code <joined xmlns='joined'>text</joined>}.
 */
public final class JoinedExtension implements PacketExtension {
    private final String text;

    public JoinedExtension(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return "joined";
    }

    @Override
    public String getNamespace() {
        return "joined";
    }

    @Override
    public String toXML() {
        return "<joined xmlns=\"joined\">" + StringUtils.escapeForXML(text) + "</joined>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // readText leaves the parser on the closing joined tag and yields "" for an empty
            // element, so parsed text is never null.
            return new JoinedExtension(Parsing.readText(parser));
        }
    }
}
