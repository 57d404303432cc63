/*
 * Holds a voice clip's upload key together with its duration, filter, bytes, version and permalink
 * attributes for the <audio> extension. It also packs the four descriptive values into one
 * ';'-separated string and unpacks them again. extensionDataToMetadata writes null values as empty
 * fields, and the getters pull fields by position through part, so both sides must keep the same
 * order. The Provider reads every attribute before the element text.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A voice clip message: {@code <audio xmlns='audio' duration='s.cc' filter='candy' bytes='n'
 * version='v' permalink='url'>upload key</audio>}. A message row keeps duration, filter, bytes and
 * version packed into one string (its thumbnailPath), separated by ';'; the static methods pack
 * and unpack it, a missing value reading as "".
 */
public final class MessageMetadata implements PacketExtension {
    /**
     * String.split treats this as a regex, where ';' has no special meaning. Packed values must
     * not contain it, or the fields after them would read back shifted.
     */
    private static final String SEPARATOR = ";";

    private final String audioData;
    private final String duration;
    private final String filter;
    private final String bytes;
    private final String version;
    private final String permalink;

    public MessageMetadata(String audioData, String duration, String filter, String bytes, String version, String permalink) {
        this.audioData = audioData;
        this.duration = duration;
        this.filter = filter;
        this.bytes = bytes;
        this.version = version;
        this.permalink = permalink;
    }

    public static String extensionDataToMetadata(String duration, String filter, String bytes, String version) {
        // For example, ("3.25", null, "5120", "2") gives "3.25;;5120;2". There are always four
        // fields, even when all inputs are null (";;;").
        return nullToEmpty(duration) + SEPARATOR + nullToEmpty(filter) + SEPARATOR + nullToEmpty(bytes) + SEPARATOR + nullToEmpty(version);
    }

    public static String getDurationFromMetadata(String metadata) {
        return part(metadata, 0);
    }

    public static String getFilterFromMetadata(String metadata) {
        return part(metadata, 1);
    }

    public static String getBytesFromMetadata(String metadata) {
        return part(metadata, 2);
    }

    public static String getVersionFromMetadata(String metadata) {
        return part(metadata, 3);
    }

    private static String part(String metadata, int index) {
        if (metadata == null) {
            return "";
        }
        // Limit -1 keeps trailing empty fields, so "3.25;;;" splits into four parts and each index
        // maps to its position.
        final String[] parts = metadata.split(SEPARATOR, -1);
        // An index past the end, as with a string holding fewer fields, reads as "".
        return index < parts.length ? parts[index] : "";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getAudioData() {
        return audioData;
    }

    /**
     * Returns the same value as getAudioData.
     */
    public String getAudioDataFromPacketExtension() {
        return audioData;
    }

    /**
     * Returns the duration attribute, which is null when the element had none.
     */
    public String getAudioLengthFromPacketExtension() {
        return duration;
    }

    public String getFilterFromPacketExtension() {
        return filter;
    }

    public String getBytesFromPacketExtension() {
        return bytes;
    }

    public String getVersionFromPacketExtension() {
        return version;
    }

    public String getPermalink() {
        return permalink;
    }

    @Override
    public String getElementName() {
        return "audio";
    }

    @Override
    public String getNamespace() {
        return "audio";
    }

    @Override
    public String toXML() {
        // Null attributes are omitted, so an element parsed without them serializes without them.
        return "<audio xmlns=\"audio\"" + Parsing.attribute("duration", duration) + Parsing.attribute("filter", filter)
                + Parsing.attribute("bytes", bytes) + Parsing.attribute("version", version)
                + Parsing.attribute("permalink", permalink) + ">" + StringUtils.escapeForXML(audioData) + "</audio>";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            final String duration = parser.getAttributeValue("", "duration");
            final String filter = parser.getAttributeValue("", "filter");
            final String bytes = parser.getAttributeValue("", "bytes");
            final String version = parser.getAttributeValue("", "version");
            final String permalink = parser.getAttributeValue("", "permalink");
            return new MessageMetadata(Parsing.readText(parser), duration, filter, bytes, version, permalink);
        }
    }
}
