package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

/**
 * Part of the chat-server stand-in: what the app asks of one-to-one messages beyond routing them
 * (receipts and chat states are routed as they are).
 * <ul>
 * <li>AMP (XEP-0079): a message with notify rules gets the notify for the rule that applies, direct
 * (the addressee is online) or stored (offline storage), under the message's own id, which is how
 * MessageSender learns that a message reached the server. A message to an account that does not
 * exist gets service-unavailable under its id (RFC 6121), which Vysper 0.7 leaves out.</li>
 * <li>Carbons, urn:xmpp:carbons:2: enable and disable per session; what one resource of an account
 * sends goes, as a sent copy, to its other resources that enabled them.</li>
 * <li>The archive, urn:xmpp:mam:tmp: every message with content that an account sends or gets is
 * kept for it, with an archive id; a query answers the newest max messages, or those after
 * after_id, as result messages with the forwarded message, its time and its status ("received"
 * once the addressee's receipt came, else "sent"), then the IQ result; remove deletes one by its
 * message id.</li>
 * <li>A message to an account that blocked its sender is not delivered ({@link BlockingModule}).</li>
 * <li>Messages to groupchat. names go to the group service ({@link GroupService}).</li>
 * </ul>
 */
final class MessageModule extends DefaultModule {

    static final String AMP = "http://jabber.org/protocol/amp";
    static final String CARBONS = "urn:xmpp:carbons:2";
    static final String ARCHIVE = "urn:xmpp:mam:tmp";
    static final String RECEIPTS = "urn:xmpp:receipts";
    /** Elements that carry a message's content: a body or one of the app's payloads. */
    private static final String[] CONTENT = {"body", "sticker", "image", "video", "audio", "youtube", "bday"};

    @Override
    public String getName() {
        return "messages";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new DefaultHandlerDictionary(new Handler()));
        dictionary.add(new NamespaceHandlerDictionary(CARBONS, new CarbonsHandler()));
        dictionary.add(new NamespaceHandlerDictionary(ARCHIVE, new ArchiveHandler()));
    }

    /** Every message: routed as Vysper routes it, then what the app asks of a chat message. */
    static final class Handler extends MessageHandler {
        @Override
        protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext server, boolean outbound,
                SessionContext session) {
            if (outbound && session != null && stanza.getTo() != null && GroupService.serves(stanza)) {
                GroupService.handle(stanza, session.getInitiatingEntity());
                return null;
            }
            if (!outbound || session == null || stanza.getTo() == null || !stanza.getTo().isNodeSet()) {
                return super.executeCore(stanza, server, outbound, session);
            }
            Entity from = stanza.getFrom();
            if (from == null || !from.isResourceSet()) {
                from = new EntityImpl(session.getInitiatingEntity(),
                    server.getResourceRegistry().getUniqueResourceForSession(session));
                stanza = XMPPCoreStanza.getWrapper(withFrom(stanza, from));
            }
            if (BlockingModule.blocks(stanza.getTo(), from)) {
                // XEP-0191 3.3: not delivered; the sender of a message learns it is unavailable
                return ServerErrorResponses.getStanzaError(StanzaErrorCondition.SERVICE_UNAVAILABLE, stanza,
                    StanzaErrorType.CANCEL, null, null, null);
            }
            Stanza result = super.executeCore(stanza, server, outbound, session);
            if (MessageStanza.isOfType(stanza) && ((MessageStanza) stanza).getMessageType() == MessageStanzaType.CHAT) {
                sent(session, from, stanza);
            }
            return result;
        }
    }

    private static Stanza withFrom(Stanza stanza, Entity from) {
        StanzaBuilder builder = new StanzaBuilder(stanza.getName(), stanza.getNamespaceURI());
        for (Attribute attribute : stanza.getAttributes()) {
            if (!"from".equals(attribute.getName())) {
                builder.addAttribute(attribute);
            }
        }
        builder.addAttribute("from", from.getFullQualifiedName());
        for (XMLElement element : stanza.getInnerElements()) {
            builder.addPreparedElement(element);
        }
        return builder.build();
    }

    /** After a chat message from a client has been routed. */
    private static void sent(SessionContext session, Entity from, Stanza message) {
        Entity to = message.getTo().getBareJID();
        boolean exists = ChatServer.accounts().verifyAccountExists(to);
        ChatServer.Domain domain = ChatServer.domainOf(to);
        boolean online = domain != null && !domain.context.getResourceRegistry().getSessions(to).isEmpty();
        if (hasContent(message)) {
            archive(from.getBareJID(), message);
            if (exists) {
                archive(to, message);
            }
            carbons(session, from, message);
        }
        if (!message.getInnerElementsNamed("received", RECEIPTS).isEmpty()) {
            markReceived(message.getAttributeValue("id"), from.getBareJID(), to);
        }
        if (!exists && domain != null) {
            // RFC 6121 8.5.2.1.1: no such account here; Vysper 0.7 drops these without a word
            session.getResponseWriter().write(ServerErrorResponses.getStanzaError(StanzaErrorCondition.SERVICE_UNAVAILABLE,
                XMPPCoreStanza.getWrapper(message), StanzaErrorType.CANCEL, null, null, null));
            return;
        }
        if (exists) {
            for (XMLElement amp : message.getInnerElementsNamed("amp", AMP)) {
                for (XMLElement rule : amp.getInnerElementsNamed("rule", AMP)) {
                    if ("notify".equals(rule.getAttributeValue("action"))
                            && (online ? "direct" : "stored").equals(rule.getAttributeValue("value"))) {
                        session.getResponseWriter().write(new StanzaBuilder("message", message.getNamespaceURI())
                            .addAttribute("from", session.getServerJID().getDomain())
                            .addAttribute("to", from.getFullQualifiedName())
                            .addAttribute("id", message.getAttributeValue("id"))
                            .addAttribute("type", "chat")
                            .startInnerElement("amp", AMP).addAttribute("status", "notify")
                            .addAttribute("to", to.getFullQualifiedName()).addAttribute("from", from.getFullQualifiedName())
                            .addPreparedElement(rule).endInnerElement().build());
                        return;
                    }
                }
            }
        }
    }

    static boolean hasContent(Stanza message) {
        for (XMLElement element : message.getInnerElements()) {
            for (String name : CONTENT) {
                if (name.equals(element.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Copies of what one resource sent, to the account's other resources that enabled carbons. */
    private static void carbons(SessionContext sender, Entity from, Stanza message) {
        for (SessionContext other : ChatServer.domainOf(from).context.getResourceRegistry().getSessions(from.getBareJID())) {
            if (other != sender && Boolean.TRUE.equals(other.getAttribute(CARBONS))) {
                for (String resource : other.getServerRuntimeContext().getResourceRegistry().getResourcesForSession(other)) {
                    other.getResponseWriter().write(new StanzaBuilder("message", message.getNamespaceURI())
                        .addAttribute("from", from.getBareJID().getFullQualifiedName())
                        .addAttribute("to", new EntityImpl(from.getBareJID(), resource).getFullQualifiedName())
                        .addAttribute("id", UUID.randomUUID().toString())
                        .addAttribute("type", "chat")
                        .startInnerElement("sent", CARBONS)
                        .addPreparedElement(forwarded(message, new java.util.Date(), "sent"))
                        .endInnerElement().build());
                }
            }
        }
    }

    /** A forwarded copy (XEP-0297) of a message, with its time and the status the app reads. */
    static XMLElement forwarded(Stanza message, java.util.Date stamp, String status) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new StanzaBuilder("forwarded", "urn:xmpp:forward:0").addAttribute("status", status)
            .startInnerElement("delay", "urn:xmpp:delay").addAttribute("stamp", format.format(stamp)).endInnerElement()
            .addPreparedElement(message).build();
    }

    /** One message kept in an account's archive. */
    static final class Kept {
        final String id;
        final Stanza message;
        final java.util.Date stamp = new java.util.Date();
        volatile boolean received;

        Kept(String id, Stanza message) {
            this.id = id;
            this.message = message;
        }
    }

    private static final Map<String, List<Kept>> archives = new HashMap<String, List<Kept>>();
    private static long lastArchiveId;

    /** Keeps a message in the archive of an account. */
    static void archive(Entity owner, Stanza message) {
        synchronized (archives) {
            List<Kept> kept = archives.get(owner.getFullQualifiedName());
            if (kept == null) {
                archives.put(owner.getFullQualifiedName(), kept = new ArrayList<Kept>());
            }
            kept.add(new Kept(Long.toString(++lastArchiveId), message));
        }
    }

    private static void markReceived(String messageId, Entity... owners) {
        synchronized (archives) {
            for (Entity owner : owners) {
                for (Kept kept : archive(owner)) {
                    if (kept.message.getAttributeValue("id") != null && kept.message.getAttributeValue("id").equals(messageId)) {
                        kept.received = true;
                    }
                }
            }
        }
    }

    private static List<Kept> archive(Entity owner) {
        List<Kept> kept = archives.get(owner.getFullQualifiedName());
        return kept == null ? new ArrayList<Kept>() : kept;
    }

    static final class CarbonsHandler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, CARBONS);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            session.putAttribute(CARBONS, "enable".equals(stanza.getFirstInnerElement().getName()));
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }
    }

    static final class ArchiveHandler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, ARCHIVE);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            int max = Integer.MAX_VALUE;
            for (XMLElement element : query.getInnerElementsNamed("max")) {
                max = Integer.parseInt(element.getInnerText().getText().trim());
            }
            String after = query.getAttributeValue("after_id");
            Entity owner = session.getInitiatingEntity();
            List<Kept> answer = new ArrayList<Kept>();
            synchronized (archives) {
                List<Kept> kept = archive(owner);
                int start = Math.max(0, kept.size() - max);
                if (after != null) {
                    start = kept.size();
                    for (int i = 0; i < kept.size(); i++) {
                        if (Long.parseLong(kept.get(i).id) > Long.parseLong(after)) {
                            start = i;
                            break;
                        }
                    }
                }
                answer.addAll(kept.subList(start, Math.min(kept.size(), start + max)));
            }
            Entity to = new EntityImpl(owner, server.getResourceRegistry().getUniqueResourceForSession(session));
            for (Kept kept : answer) {
                session.getResponseWriter().write(new StanzaBuilder("message", stanza.getNamespaceURI())
                    .addAttribute("to", to.getFullQualifiedName())
                    .addAttribute("id", UUID.randomUUID().toString())
                    .startInnerElement("result", ARCHIVE).addAttribute("id", kept.id)
                    .addPreparedElement(forwarded(kept.message, kept.stamp, kept.received ? "received" : "sent"))
                    .endInnerElement().build());
            }
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            for (XMLElement remove : stanza.getFirstInnerElement().getInnerElementsNamed("remove")) {
                String id = remove.getAttributeValue("id");
                synchronized (archives) {
                    for (java.util.Iterator<Kept> kept = archive(session.getInitiatingEntity()).iterator(); kept.hasNext(); ) {
                        Kept one = kept.next();
                        if (id.equals(one.id) || id.equals(one.message.getAttributeValue("id"))) {
                            kept.remove();
                        }
                    }
                }
            }
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }
    }
}
