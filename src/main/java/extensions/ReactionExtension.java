/*
 * Carries one reaction notice as a Reaction record. The Provider scans the <reaction> children
 * into user, profile name, type keyword and timestamp and builds the record; toXML writes the same
 * children back from it. Both sides use the field mapping documented on getReactionRec.
 */
package extensions;

import app.chat.model.Reaction;
import app.chat.model.ReactionType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Server notice that someone reacted to the user: {@code <reaction xmlns='reaction'><user>jid</user>
 * <profilename>name</profilename><type>love|like|smile|none</type><timestamp>s</timestamp></reaction>}.
 */
public final class ReactionExtension implements PacketExtension {
    private final Reaction reaction;

    public ReactionExtension(Reaction reaction) {
        this.reaction = reaction;
    }

    /**
     * reactionType holds the reactor's JID, label the reactor's profile name, latest.type the
     * reaction.
     */
    public Reaction getReactionRec() {
        return reaction;
    }

    @Override
    public String getElementName() {
        return "reaction";
    }

    @Override
    public String getNamespace() {
        return "reaction";
    }

    @Override
    public String toXML() {
        final StringBuilder buf = new StringBuilder("<reaction xmlns=\"reaction\">");
        // user and type are written every time; profilename and timestamp are written only when
        // set.
        buf.append("<user>").append(StringUtils.escapeForXML(reaction.reactionType)).append("</user>");
        if (reaction.label != null) {
            buf.append("<profilename>").append(StringUtils.escapeForXML(reaction.label)).append("</profilename>");
        }
        // The type goes out as its keyword, the same form the Provider passes to
        // ReactionType.fromKeyword.
        buf.append("<type>").append(reaction.latest.type.getKeyword()).append("</type>");
        if (reaction.latest.timestamp != null) {
            buf.append("<timestamp>").append(reaction.latest.timestamp).append("</timestamp>");
        }
        return buf.append("</reaction>").toString();
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String user = null;
            String profileName = null;
            String type = null;
            Long timestamp = null;
            boolean done = false;
            // The loop starts on the reaction start tag. Each child's readText consumes up to that
            // child's end tag, so the only END_TAG the loop sees by name is the closing reaction
            // tag.
            while (!done) {
                final int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    // Unknown children are consumed and ignored, and a repeated child overwrites
                    // the earlier value.
                    final String text = Parsing.readText(parser).trim();
                    if (name.equals("user")) {
                        user = text;
                    } else if (name.equals("profilename")) {
                        profileName = text;
                    } else if (name.equals("type")) {
                        type = text;
                    } else if (name.equals("timestamp") && text.length() > 0) {
                        timestamp = Long.valueOf(text);
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("reaction")) {
                    done = true;
                }
            }
            // Any child that was absent is passed on as null.
            return new ReactionExtension(new Reaction(user, profileName, ReactionType.fromKeyword(type), timestamp));
        }
    }
}
