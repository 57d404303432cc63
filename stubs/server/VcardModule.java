package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: vcard-temp (XEP-0054). A vCard is kept whole, as its owner set
 * it, so the app's own fields come back as sent (Vysper's module would hand the stored card back as
 * escaped text); a JID with no card gets an empty one.
 */
final class VcardModule extends DefaultModule {

    @Override
    public String getName() {
        return "vcard-temp";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.VCARD_TEMP, new Handler()));
    }

    /** The cards of all domains, by bare JID. */
    private static final Map<String, XMLElement> cards = new ConcurrentHashMap<String, XMLElement>();

    static void remove(Entity jid) {
        cards.remove(jid.getBareJID().getFullQualifiedName());
    }

    /** The stored card of a bare JID, or null. */
    static XMLElement card(Entity jid) {
        return cards.get(jid.getBareJID().getFullQualifiedName());
    }

    /** The stored cards of all accounts, by bare JID. */
    static Map<String, XMLElement> cards() {
        return cards;
    }

    static final class Handler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NamespaceURIs.VCARD_TEMP);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            Entity owner = session.getInitiatingEntity();
            cards.put(owner.getFullQualifiedName(), stanza.getFirstInnerElement());
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            Entity jid = stanza.getTo() != null ? stanza.getTo() : session.getInitiatingEntity();
            XMLElement card = card(jid);
            StanzaBuilder reply = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID());
            if (card != null) {
                reply.addPreparedElement(card);
            } else {
                reply.startInnerElement("vCard", NamespaceURIs.VCARD_TEMP).endInnerElement();
            }
            return reply.build();
        }
    }
}
