/*
 * Builds the group-list element from a mutable list. Callers add JidKey entries to rooms, and
 * toXML writes one room element per entry, in list order, carrying only the jid attribute. An
 * empty list yields just the x wrapper, which is the request form.
 */
package extensions;

import app.chat.model.JidKey;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user's groups: {@code <x xmlns='solrivia:muc:brief-list'><room jid='jid' md5='hash'/>...</x>};
 * sent empty to ask for the list.
 */
public final class BriefListExtension implements PacketExtension {
    /**
     * Starts empty and is filled by callers before toXML.
     */
    public final List<JidKey> rooms = new ArrayList<JidKey>();

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "solrivia:muc:brief-list";
    }

    @Override
    public String toXML() {
        final StringBuilder buf = new StringBuilder("<x xmlns=\"solrivia:muc:brief-list\">");
        for (JidKey room : rooms) {
            buf.append("<room").append(Parsing.attribute("jid", room.jid)).append("/>");
        }
        return buf.append("</x>").toString();
    }
}
