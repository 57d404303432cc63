package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A group's setup and members in the solrivia:muc:get namespace (layout in GroupInfoExtension).
 */
public final class GetExtension extends MemberListExtension {
    public GetExtension() {
        super("solrivia:muc:get");
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new GetExtension().parse(parser);
        }
    }
}
