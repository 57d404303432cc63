/*
 * Binds the solrivia:muc:create namespace to MemberListExtension. Its Provider starts a fresh
 * instance and lets GroupInfoExtension.parse fill it from the children of the x element.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A group's setup and members in the solrivia:muc:create namespace (layout in GroupInfoExtension).
 */
public final class CreateExtension extends MemberListExtension {
    public CreateExtension() {
        super("solrivia:muc:create");
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new CreateExtension().parse(parser);
        }
    }
}
