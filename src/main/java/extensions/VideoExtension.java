/*
 * Carries a video message's thumbnail text and permalink as a <video> extension, laid out like the
 * image one. toXML writes both out, and the Provider reads the permalink attribute first, then the
 * body text.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A video message: {@code <video xmlns='video' permalink='url'>thumbnail</video>}. The thumbnail is the sender's user
 * agent, "THUMBNAIL" and the Base64 JPEG preview; permalink is where the uploaded file lies.
 */
public final class VideoExtension implements PacketExtension {
    private final String imageData;
    private final String permalink;

    public VideoExtension(String imageData, String permalink) {
        this.imageData = imageData;
        this.permalink = permalink;
    }

    public String getImageData() {
        return imageData;
    }

    /**
     * Returns the same thumbnail string as getImageData, not video content.
     */
    public String getVideoDataFromPacketExtension() {
        return imageData;
    }

    public String getPermalink() {
        return permalink;
    }

    @Override
    public String getElementName() {
        return "video";
    }

    @Override
    public String getNamespace() {
        return "video";
    }

    @Override
    public String toXML() {
        // A null permalink drops the attribute, and the thumbnail text is XML-escaped.
        return "<video xmlns=\"video\"" + Parsing.attribute("permalink", permalink) + ">" + StringUtils.escapeForXML(imageData) + "</video>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // This must come before readText, which leaves the start tag where attributes are
            // available.
            final String permalink = parser.getAttributeValue("", "permalink");
            return new VideoExtension(Parsing.readText(parser), permalink);
        }
    }
}
