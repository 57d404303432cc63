/*
 * Carries the sending platform's name as a <sentfrom> extension. The Provider keeps the element's
 * direct text, skipping child elements, and toXML writes it back XML-escaped.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The platform the sender wrote the message on (e.g. Android): {@code <sentfrom xmlns='sentfrom'>text</sentfrom>}.
 */
public final class SentFromExtension implements PacketExtension {
    private final String text;

    public SentFromExtension(String text) {
        this.text = text;
    }

    public String getSentFrom() {
        return text;
    }

    @Override
    public String getElementName() {
        return "sentfrom";
    }

    @Override
    public String getNamespace() {
        return "sentfrom";
    }

    @Override
    public String toXML() {
        // No attributes are written; the text is the whole payload.
        return "<sentfrom xmlns=\"sentfrom\">" + StringUtils.escapeForXML(text) + "</sentfrom>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // readText returns "" for an empty element and leaves the parser on the closing
            // sentfrom tag.
            return new SentFromExtension(Parsing.readText(parser));
        }
    }
}
