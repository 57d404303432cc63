package server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

/**
 * Part of the chat-server stand-in: blocking, urn:xmpp:blocking (XEP-0191). Each account keeps a
 * list of blocked bare JIDs; the get answers it, block and unblock change it and are pushed to every
 * session of the account (the app writes its list only from what comes in), and {@link
 * MessageModule} delivers no message from a JID its addressee blocked.
 */
final class BlockingModule extends DefaultModule {

    static final String NAMESPACE = "urn:xmpp:blocking";

    /** The blocked bare JIDs of each account, by its bare JID. */
    private static final Map<String, Set<String>> lists = new ConcurrentHashMap<String, Set<String>>();

    @Override
    public String getName() {
        return "blocking";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Handler()));
        // Smack, with no parser for the pushes, answers each with an error, which the server takes
        // in silence (Vysper would end the stream for a stanza it has no handler for)
        dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.JABBER_CLIENT, new StanzaHandler() {
            public String getName() {
                return "iq";
            }

            public boolean verify(Stanza stanza) {
                return IQStanza.isOfType(stanza) && "error".equals(stanza.getAttributeValue("type"));
            }

            public boolean isSessionRequired() {
                return true;
            }

            public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext server, boolean outbound,
                    SessionContext session, SessionStateHolder state) {
                return null;
            }
        }));
    }

    /** Whether the account of owner blocked the sender. */
    static boolean blocks(Entity owner, Entity sender) {
        Set<String> list = lists.get(owner.getBareJID().getFullQualifiedName());
        return list != null && sender != null && list.contains(sender.getBareJID().getFullQualifiedName());
    }

    static Set<String> listOf(Entity owner) {
        return lists.computeIfAbsent(owner.getBareJID().getFullQualifiedName(), k -> ConcurrentHashMap.newKeySet());
    }

    static final class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NAMESPACE);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("blocklist", NAMESPACE);
            for (String jid : listOf(session.getInitiatingEntity())) {
                reply.startInnerElement("item", NAMESPACE).addAttribute("jid", jid).endInnerElement();
            }
            return reply.endInnerElement().build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement change = stanza.getFirstInnerElement();
            boolean block = "block".equals(change.getName());
            if (!block && !"unblock".equals(change.getName())) {
                return AccountModule.error(stanza, StanzaErrorCondition.BAD_REQUEST, StanzaErrorType.MODIFY, 400);
            }
            Entity owner = session.getInitiatingEntity().getBareJID();
            Set<String> list = listOf(owner);
            List<XMLElement> items = change.getInnerElementsNamed("item");
            for (XMLElement item : items) {
                String jid = EntityImpl.parseUnchecked(item.getAttributeValue("jid")).getBareJID().getFullQualifiedName();
                if (block) {
                    list.add(jid);
                } else {
                    list.remove(jid);
                }
            }
            if (!block && items.isEmpty()) {
                list.clear();
            }
            for (SessionContext each : server.getResourceRegistry().getSessions(owner)) {
                Entity to = new EntityImpl(owner, server.getResourceRegistry().getUniqueResourceForSession(each));
                StanzaBuilder push = StanzaBuilder.createIQStanza(null, to, IQStanzaType.SET, "push" + System.nanoTime());
                each.getResponseWriter().write(push.addPreparedElement(change).build());
            }
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }
    }
}
