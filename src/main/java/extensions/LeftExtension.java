/*
 * Wraps a server's left notice text as a <left> extension. The Provider reads the element's direct
 * text, and toXML writes it back XML-escaped.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server notice that a contact left: {@code <left xmlns='left'>text</left>}.
 */
public final class LeftExtension implements PacketExtension {
    private final String text;

    public LeftExtension(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return "left";
    }

    @Override
    public String getNamespace() {
        return "left";
    }

    @Override
    public String toXML() {
        return "<left xmlns=\"left\">" + StringUtils.escapeForXML(text) + "</left>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Child elements inside <left> are skipped and only the direct text is kept, so
            // <left>a<b>x</b>c</left> gives "ac".
            return new LeftExtension(Parsing.readText(parser));
        }
    }
}
