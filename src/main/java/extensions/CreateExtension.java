package extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A group's setup and members in the solrivia:muc:create namespace (layout in GroupInfoExtension).
 */
public final class CreateExtension extends GroupInfoExtension {
    public final List<String> members = new ArrayList<String>();

    public CreateExtension() {
        super("solrivia:muc:create");
    }

    @Override
    protected void addMember(String jid) {
        if (!members.contains(jid)) {
            members.add(jid);
        }
    }

    @Override
    protected String membersXml() {
        return membersXml(members);
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new CreateExtension().parse(parser);
        }
    }
}
