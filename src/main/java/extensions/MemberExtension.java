/*
 * Names one member leaving a group in a solrivia:muc:leave element, built from the public member
 * field when toXML runs.
 */
package extensions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A member left the group: {@code <x xmlns='solrivia:muc:leave'><member jid='jid'/></x>}.
 */
public final class MemberExtension implements PacketExtension {
    public String member;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:leave";
    }

    @Override
    public String toXML() {
        // When member is null, the result is just the empty x element.
        return "<x xmlns=\"solrivia:muc:leave\">" + (member == null ? "" : "<member" + Parsing.attribute("jid", member) + "/>") + "</x>";
    }
}
