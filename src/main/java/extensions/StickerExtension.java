/*
 * Carries a sticker id as the text of a <sticker> extension. The Provider reads it from the
 * element's direct text, and toXML writes it back escaped.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A sticker message; the text is the sticker id: {@code <sticker xmlns='sticker'>text</sticker>}.
 */
public final class StickerExtension implements PacketExtension {
    private final String text;

    public StickerExtension(String text) {
        this.text = text;
    }

    /**
     * Returns the id text exactly as it was parsed or passed in.
     */
    public String getSticker() {
        return text;
    }

    @Override
    public String getElementName() {
        return "sticker";
    }

    @Override
    public String getNamespace() {
        return "sticker";
    }

    @Override
    public String toXML() {
        return "<sticker xmlns=\"sticker\">" + StringUtils.escapeForXML(text) + "</sticker>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Text in child elements is skipped, and an empty element gives the id "" rather than
            // null.
            return new StickerExtension(Parsing.readText(parser));
        }
    }
}
