/*
 * Carries a photo message's thumbnail text and permalink as an <image> extension. toXML writes
 * both out, and the nested Provider rebuilds an instance from the parser, reading the permalink
 * attribute before the body text.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A photo message: {@code <image xmlns='image' permalink='url'>thumbnail</image>}. The thumbnail is the sender's user
 * agent, "THUMBNAIL" and the Base64 JPEG preview; permalink is where the uploaded file lies.
 */
public final class ImageExtension implements PacketExtension {
    private final String imageData;
    private final String permalink;

    public ImageExtension(String imageData, String permalink) {
        this.imageData = imageData;
        this.permalink = permalink;
    }

    public String getImageData() {
        return imageData;
    }

    /**
     * Returns the same thumbnail string as getImageData.
     */
    public String getImageDataFromPacketExtension() {
        return imageData;
    }

    public String getPermalink() {
        return permalink;
    }

    @Override
    public String getElementName() {
        return "image";
    }

    @Override
    public String getNamespace() {
        return "image";
    }

    @Override
    public String toXML() {
        // The permalink attribute is left out when it is null, and the thumbnail text is
        // XML-escaped.
        return "<image xmlns=\"image\"" + Parsing.attribute("permalink", permalink) + ">" + StringUtils.escapeForXML(imageData) + "</image>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // This must run before readText, which moves the parser off the start tag, the only
            // place where attributes can be read.
            final String permalink = parser.getAttributeValue("", "permalink");
            return new ImageExtension(Parsing.readText(parser), permalink);
        }
    }
}
