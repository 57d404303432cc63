/*
 * Lists jids to remove from a group in a solrivia:muc:kick element, built from the public member
 * list through GroupInfoExtension.membersXml.
 */
package extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Members removed from the group: {@code <x xmlns='solrivia:muc:kick'><members><member jid='jid'/>...</members></x>}.
 */
public final class KickExtension implements PacketExtension {
    /**
     * The list is read only when toXML runs, so entries added up to then are sent.
     */
    public final List<String> member = new ArrayList<String>();

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:kick";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"solrivia:muc:kick\">" + GroupInfoExtension.membersXml(member) + "</x>";
    }
}
