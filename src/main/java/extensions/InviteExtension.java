/*
 * Lists jids to add to a group in a solrivia:muc:invite element. Callers fill the public member
 * list, and toXML renders it through GroupInfoExtension.membersXml.
 */
package extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Members added to the group: {@code <x xmlns='solrivia:muc:invite'><members><member jid='jid'/>...</members></x>}.
 */
public final class InviteExtension implements PacketExtension {
    /**
     * The list is mutable and exposed; whatever it holds when toXML runs is what gets sent.
     */
    public final List<String> member = new ArrayList<String>();

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:invite";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"solrivia:muc:invite\">" + GroupInfoExtension.membersXml(member) + "</x>";
    }
}
