package extensions;

import app.chat.model.StringPair;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A group's setup as the group service sends it: {@code <x xmlns='solrivia:muc:...'
 * [author='jid']><name>subject</name><avatar bucket='bucket'>path</avatar><cover
 * bucket='bucket'>path</cover><members><member jid='jid'/>...</members></x>}, each child optional.
 * avatar and cover hold the path as first and the bucket as second.
 */
public abstract class GroupInfoExtension implements PacketExtension {
    private final String namespace;
    public String subject;
    public StringPair avatar;
    public StringPair cover;

    protected GroupInfoExtension(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /** Called for each member element while parsing. */
    protected void addMember(String jid) {}

    /** Attributes of the x element, written by toXML. */
    protected String attributesXml() {
        return "";
    }

    /** Child elements after name, avatar and cover, written by toXML. */
    protected String membersXml() {
        return "";
    }

    @Override
    public String toXML() {
        final StringBuilder buf = new StringBuilder();
        buf.append("<x xmlns=\"").append(namespace).append('"').append(attributesXml()).append('>');
        if (subject != null) {
            buf.append("<name>").append(StringUtils.escapeForXML(subject)).append("</name>");
        }
        appendImage(buf, "avatar", avatar);
        appendImage(buf, "cover", cover);
        buf.append(membersXml());
        return buf.append("</x>").toString();
    }

    private static void appendImage(StringBuilder buf, String element, StringPair image) {
        if (image != null) {
            buf.append('<').append(element).append(Parsing.attribute("bucket", image.second)).append('>')
                    .append(StringUtils.escapeForXML(image.getFirst())).append("</").append(element).append('>');
        }
    }

    static String membersXml(Iterable<String> members) {
        final StringBuilder buf = new StringBuilder("<members>");
        for (String member : members) {
            buf.append("<member").append(Parsing.attribute("jid", member)).append("/>");
        }
        return buf.append("</members>").toString();
    }

    /**
     * Reads the children of the x element the parser is on, up to its end tag.
     */
    protected final GroupInfoExtension parse(XmlPullParser parser) throws Exception {
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if (name.equals("name")) {
                    subject = Parsing.readText(parser);
                } else if (name.equals("avatar") || name.equals("cover")) {
                    final String bucket = parser.getAttributeValue("", "bucket");
                    final StringPair image = new StringPair(Parsing.readText(parser).trim(), bucket);
                    if (name.equals("avatar")) {
                        avatar = image;
                    } else {
                        cover = image;
                    }
                } else {
                    if (name.equals("member") && parser.getAttributeValue("", "jid") != null) {
                        addMember(parser.getAttributeValue("", "jid"));
                    }
                    depth++;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return this;
    }
}
