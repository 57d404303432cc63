/*
 * Holds the plain text of a server birthday notice. The Provider reads the element's text via
 * Parsing.readText, and toXML writes it back with XML escaping, so text containing &, < or quotes
 * round-trips as valid XML.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A birthday greeting notice sent by the server: {@code <bday xmlns='solrivia:bday'>text</bday>}.
 */
public final class BirthdayExtension implements PacketExtension {
    private final String text;

    public BirthdayExtension(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return "bday";
    }

    @Override
    public String getNamespace() {
        return "solrivia:bday";
    }

    @Override
    public String toXML() {
        // The text is stored unescaped, so it must be escaped here before it is placed between the
        // tags.
        return "<bday xmlns=\"solrivia:bday\">" + StringUtils.escapeForXML(text) + "</bday>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new BirthdayExtension(Parsing.readText(parser));
        }
    }
}
