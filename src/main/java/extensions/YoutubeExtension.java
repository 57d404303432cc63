/*
 * Carries a YouTube link as a <youtube> extension, with the video id as the videoid attribute and
 * the link text as the body. The Provider reads the attribute first, then the text.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A YouTube link message: {@code <youtube xmlns='youtube' videoid='id'>link text</youtube>}.
 */
public final class YoutubeExtension implements PacketExtension {
    /**
     * toXML writes this out, but no getter exposes it.
     */
    private final String videoId;
    private final String link;

    public YoutubeExtension(String videoId, String link) {
        this.videoId = videoId;
        this.link = link;
    }

    public String getYoutubeLink() {
        return link;
    }

    @Override
    public String getElementName() {
        return "youtube";
    }

    @Override
    public String getNamespace() {
        return "youtube";
    }

    @Override
    public String toXML() {
        // A null videoId leaves out the videoid attribute.
        return "<youtube xmlns=\"youtube\"" + Parsing.attribute("videoid", videoId) + ">" + StringUtils.escapeForXML(link) + "</youtube>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            final String videoId = parser.getAttributeValue("", "videoid");
            // videoid is read on the previous line because readText leaves the start tag, and its
            // attributes, behind.
            return new YoutubeExtension(videoId, Parsing.readText(parser));
        }
    }
}
