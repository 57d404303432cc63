package server;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: the services around friends, answered whatever name they are
 * addressed to (search.*.messenger.example, push.&lt;domain&gt;, official.&lt;domain&gt;, the domain).
 * <ul>
 * <li>jabber:iq:search: the accounts whose vCard profilename holds the submitted profilename,
 * ignoring case, as a data form with the columns username (the account name) and profilename.</li>
 * <li>social:invite: the message invites a number that has no account, by SMS.</li>
 * <li>solrivia:mute, solrivia:unmute and solrivia:mute:get: each account's muted JIDs and when the
 * mute ends, kept here and answered back with the item (the app stores a mute only from what comes
 * in).</li>
 * <li>solrivia:moderation:reportabuse: the report is recorded ({@link #reports}).</li>
 * </ul>
 */
final class FriendsModule extends DefaultModule {

    static final String SEARCH = "jabber:iq:search";
    static final String INVITE = "social:invite";
    static final String MUTE = "solrivia:mute";
    static final String UNMUTE = "solrivia:unmute";
    static final String MUTE_GET = "solrivia:mute:get";
    static final String REPORT = "solrivia:moderation:reportabuse";

    /** The reports received, one "reporter reported username (origin, type)" line each. */
    static final List<String> reports = new CopyOnWriteArrayList<String>();
    /** Each account's mutes: the muted JID and the mute's end, by the account's bare JID. */
    private static final Map<String, Map<String, String>> mutes = new ConcurrentHashMap<String, Map<String, String>>();

    @Override
    public String getName() {
        return "friends";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (String namespace : new String[] {SEARCH, INVITE, MUTE, UNMUTE, MUTE_GET, REPORT}) {
            dictionary.add(new NamespaceHandlerDictionary(namespace, new Handler(namespace)));
        }
    }

    static final class Handler extends NamespaceHandler {
        Handler(String namespace) {
            super(namespace);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            String owner = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT);
            if (SEARCH.equals(namespace)) {
                search(query, reply);
            } else if (INVITE.equals(namespace)) {
                Entity to = EntityImpl.parseUnchecked(first(query, "invite").getAttributeValue("to"));
                String text = first(query, "msg").getInnerText() == null ? "" : first(query, "msg").getInnerText().getText();
                StandIns.sms(to.getNode(), text);
            } else if (REPORT.equals(namespace)) {
                reports.add(owner + " reported " + NamespaceHandler.text(query, "username") + " (" + NamespaceHandler.text(query, "origin") + ", " + NamespaceHandler.text(query, "type") + ")");
            } else {
                Map<String, String> muted = mutes.computeIfAbsent(owner, k -> new ConcurrentHashMap<String, String>());
                String jid = first(query, "item").getAttributeValue("jid");
                if (MUTE.equals(namespace)) {
                    muted.put(jid, first(query, "item").getAttributeValue("time"));
                } else if (UNMUTE.equals(namespace)) {
                    muted.remove(jid);
                }
                reply.startInnerElement("query", namespace).startInnerElement("item", namespace).addAttribute("jid", jid);
                if (!UNMUTE.equals(namespace) && muted.containsKey(jid)) {
                    reply.addAttribute("time", muted.get(jid));
                }
                reply.endInnerElement().endInnerElement();
            }
            return reply.build();
        }
    }

    /** Answers a search form: the reported columns, then an item for each account that matches. */
    private static void search(XMLElement query, StanzaBuilder reply) {
        String wanted = "";
        for (XMLElement form : query.getInnerElementsNamed("x")) {
            for (XMLElement field : form.getInnerElementsNamed("field")) {
                if ("profilename".equals(field.getAttributeValue("var"))) {
                    wanted = NamespaceHandler.text(field, "value");
                }
            }
        }
        if (!query.getInnerElementsNamed("profilename").isEmpty()) {
            wanted = NamespaceHandler.text(query, "profilename");
        }
        reply.startInnerElement("query", SEARCH).startInnerElement("x", "jabber:x:data").addAttribute("type", "result")
            .startInnerElement("reported", "jabber:x:data");
        for (String column : new String[] {"username", "profilename"}) {
            reply.startInnerElement("field", "jabber:x:data").addAttribute("var", column).endInnerElement();
        }
        reply.endInnerElement();
        String needle = wanted == null ? "" : wanted.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, XMLElement> card : VcardModule.cards().entrySet()) {
            String name = NamespaceHandler.text(card.getValue(), "profilename");
            if (!needle.isEmpty() && name != null && name.toLowerCase(Locale.ROOT).contains(needle)) {
                reply.startInnerElement("item", "jabber:x:data");
                field(reply, "username", EntityImpl.parseUnchecked(card.getKey()).getNode());
                field(reply, "profilename", name);
                reply.endInnerElement();
            }
        }
        reply.endInnerElement().endInnerElement();
    }

    private static void field(StanzaBuilder reply, String name, String value) {
        reply.startInnerElement("field", "jabber:x:data").addAttribute("var", name)
            .startInnerElement("value", "jabber:x:data").addText(value).endInnerElement().endInnerElement();
    }

    private static XMLElement first(XMLElement parent, String name) {
        List<XMLElement> found = parent.getInnerElementsNamed(name);
        return found.isEmpty() ? new XMLElement(null, name, null, (List<org.apache.vysper.xml.fragment.Attribute>) null, null) : found.get(0);
    }
}
