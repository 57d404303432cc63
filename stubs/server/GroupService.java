package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: the app's own group service on groupchat.&lt;domain&gt; (not
 * XEP-0045; nobody joins by presence). {@link MessageModule} hands it every message addressed there.
 * A message carrying x in a solrivia:muc: namespace is a command: create (answered under its id,
 * and pushed to the members), get, leave, destroy, invite and kick (answered under their id;
 * kicked goes to who was kicked), change-info (pushed with its author) and brief-list (the
 * sender's rooms, each with an md5 of its state). Any other message is group content: it goes to
 * every member, the sender included, under its own id, from the room, with the author in
 * solrivia:muc:meta-data. A room that is gone, or a sender who is no member, gets error 404 as a
 * groupchat message under the message's id. What the service sends reaches the members online.
 */
final class GroupService {

    static final String MUC = "solrivia:muc:";

    /** A room: its name, pictures and members (bare JIDs, the creator first). */
    static final class Room {
        String name = "";
        XMLElement avatar;
        XMLElement cover;
        final Set<String> members = new LinkedHashSet<String>();
    }

    private static final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();

    private GroupService() {}

    /** Whether a message is the group service's: addressed to a groupchat. name. */
    static boolean serves(Stanza message) {
        return message.getTo() != null && message.getTo().getDomain().startsWith("groupchat.");
    }

    /** The members of a room, or null when there is no such room. */
    static Set<String> members(String room) {
        Room found = rooms.get(room);
        return found == null ? null : found.members;
    }

    /** Handles a message a member sent to a room or to the service. */
    static synchronized void handle(Stanza message, Entity sender) {
        String from = sender.getBareJID().getFullQualifiedName();
        String roomJid = message.getTo().getBareJID().getFullQualifiedName();
        String id = message.getAttributeValue("id");
        XMLElement command = null;
        for (XMLElement element : message.getInnerElementsNamed("x")) {
            if (element.getNamespaceURI() != null && element.getNamespaceURI().startsWith(MUC)) {
                command = element;
            }
        }
        String kind = command == null ? "content" : command.getNamespaceURI().substring(MUC.length());
        Room room = rooms.get(roomJid);
        if ("create".equals(kind)) {
            room = new Room();
            room.name = text(command, "name");
            room.members.add(from);
            room.members.addAll(jids(command));
            rooms.put(roomJid, room);
            send(roomJid, from, id, command);
            push(roomJid, room.members, from, command);
            return;
        }
        if ("brief-list".equals(kind)) {
            StanzaBuilder list = builder(message.getTo().getBareJID().getFullQualifiedName(), from, id)
                .startInnerElement("x", MUC + "brief-list");
            for (Map.Entry<String, Room> each : rooms.entrySet()) {
                if (each.getValue().members.contains(from)) {
                    list.startInnerElement("room", MUC + "brief-list").addAttribute("jid", each.getKey())
                        .addAttribute("md5", md5(each.getKey() + each.getValue().name + each.getValue().members)).endInnerElement();
                }
            }
            toSessions(list.endInnerElement().build());
            return;
        }
        if (room == null || !room.members.contains(from)) {
            StanzaBuilder gone = builder(roomJid, from, id).startInnerElement("error", "jabber:client")
                .addAttribute("code", "404").addAttribute("type", "cancel")
                .startInnerElement("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement().endInnerElement();
            toSessions(gone.build());
            return;
        }
        if ("get".equals(kind)) {
            toSessions(info(roomJid, room, from, id).build());
        } else if ("leave".equals(kind) || "kick".equals(kind)) {
            List<String> gone = "leave".equals(kind) ? Collections.singletonList(from) : jids(command);
            StanzaBuilder change = new StanzaBuilder("x", MUC + kind);
            if ("kick".equals(kind)) {
                change.startInnerElement("members", MUC + kind);
            }
            for (String member : gone) {
                change.startInnerElement("member", MUC + kind).addAttribute("jid", member).endInnerElement();
            }
            if (!"leave".equals(kind)) {
                send(roomJid, from, id, null);
            }
            push(roomJid, room.members, null, change.build());
            for (String member : gone) {
                room.members.remove(member);
                if ("kick".equals(kind)) {
                    push(roomJid, Collections.singleton(member), null, new StanzaBuilder("x", MUC + "kicked").build());
                }
            }
        } else if ("destroy".equals(kind)) {
            push(roomJid, room.members, null, command);
            rooms.remove(roomJid);
        } else if ("invite".equals(kind)) {
            List<String> added = jids(command);
            room.members.addAll(added);
            send(roomJid, from, id, null);
            push(roomJid, room.members, null, command);
            for (String member : added) {
                toSessions(info(roomJid, room, member, UUID.randomUUID().toString()).build());
            }
        } else if ("change-info".equals(kind)) {
            StanzaBuilder change = new StanzaBuilder("x", MUC + kind).addAttribute("author", from);
            for (XMLElement field : command.getInnerElements()) {
                if ("name".equals(field.getName())) {
                    room.name = field.getInnerText() == null ? "" : field.getInnerText().getText();
                } else if ("avatar".equals(field.getName())) {
                    room.avatar = field;
                } else if ("cover".equals(field.getName())) {
                    room.cover = field;
                }
                change.addPreparedElement(field);
            }
            push(roomJid, room.members, null, change.build());
        } else {
            for (String member : room.members) {
                StanzaBuilder content = builder(roomJid, member, id);
                for (XMLElement element : message.getInnerElements()) {
                    content.addPreparedElement(element);
                }
                content.startInnerElement("x", MUC + "meta-data").addAttribute("author", from).endInnerElement();
                toSessions(content.build());
            }
        }
    }

    /** Hands a stanza to every session of its addressee (groupchat is not for bare-JID routing). */
    private static void toSessions(Stanza stanza) {
        ChatServer.Domain domain = ChatServer.domainOf(stanza.getTo());
        if (domain != null) {
            for (SessionContext session : domain.context.getResourceRegistry().getSessions(stanza.getTo().getBareJID())) {
                session.getResponseWriter().write(stanza);
            }
        }
    }

    /** A groupchat message from the room to a member, under an id. */
    private static StanzaBuilder builder(String room, String to, String id) {
        return new StanzaBuilder("message", "jabber:client").addAttribute("from", room).addAttribute("to", to)
            .addAttribute("type", "groupchat").addAttribute("id", id == null ? UUID.randomUUID().toString() : id);
    }

    /** Answers the sender under the id of its message, with what it sent (or nothing). */
    private static void send(String room, String to, String id, XMLElement body) {
        StanzaBuilder answer = builder(room, to, id);
        if (body != null) {
            answer.addPreparedElement(body);
        }
        toSessions(answer.build());
    }

    /** Pushes an x to the members, but not to the one left out. */
    private static void push(String room, Set<String> members, String except, XMLElement x) {
        for (String member : new LinkedHashSet<String>(members)) {
            if (!member.equals(except)) {
                toSessions(builder(room, member, null).addPreparedElement(x).build());
            }
        }
    }

    /** The room's name, pictures and members, as get answers them. */
    private static StanzaBuilder info(String roomJid, Room room, String to, String id) {
        StanzaBuilder info = builder(roomJid, to, id).startInnerElement("x", MUC + "get")
            .startInnerElement("name", MUC + "get").addText(room.name).endInnerElement();
        for (XMLElement picture : new XMLElement[] {room.avatar, room.cover}) {
            if (picture != null) {
                info.addPreparedElement(picture);
            }
        }
        info.startInnerElement("members", MUC + "get");
        for (String member : room.members) {
            info.startInnerElement("member", MUC + "get").addAttribute("jid", member).endInnerElement();
        }
        return info.endInnerElement().endInnerElement();
    }

    /** The jid of each member element inside an x. */
    private static List<String> jids(XMLElement x) {
        List<String> found = new ArrayList<String>();
        for (XMLElement members : x.getInnerElementsNamed("members")) {
            for (XMLElement member : members.getInnerElementsNamed("member")) {
                Attribute jid = member.getAttribute("jid");
                if (jid != null) {
                    found.add(EntityImpl.parseUnchecked(jid.getValue()).getBareJID().getFullQualifiedName());
                }
            }
        }
        return found;
    }

    private static String text(XMLElement parent, String name) {
        for (XMLElement element : parent.getInnerElementsNamed(name)) {
            return element.getInnerText() == null ? "" : element.getInnerText().getText();
        }
        return "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
