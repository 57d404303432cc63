package server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the chat-server stand-in: the channel service ("official accounts") that the app
 * addresses as official.im.messenger.example and the channels' JIDs there. The channels are the
 * data file channels.xml of this folder. solrivia:official:list answers the channels of the country
 * asked for (all without one), get one channel, register and unregister make the sender a follower
 * or not (a push token sent to a channel follows it too, as the channel list's follow button does),
 * list-registered and master:migrate:subscription are answered; each channel item carries
 * its title, description, web site, follower count and whether the sender follows it. {@link #post}
 * sends a channel's post to its followers.
 */
final class ChannelModule extends DefaultModule {

    static final String PREFIX = "solrivia:official:";
    /** A device's push token handed to a channel: the device wants the channel's posts. */
    static final String TOKEN = "token";
    static final File CHANNELS = new File(System.getProperty("standins.channels", "stubs/server/channels.xml"));

    /** The followers' bare JIDs of each channel, by the channel's JID. */
    private static final Map<String, Set<String>> followers = new ConcurrentHashMap<String, Set<String>>();

    @Override
    public String getName() {
        return "channels";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (String request : new String[] {"list", "get", "register", "unregister", "list-registered", "master:migrate:subscription"}) {
            dictionary.add(new NamespaceHandlerDictionary(PREFIX + request, new Handler(PREFIX + request)));
        }
        dictionary.add(new NamespaceHandlerDictionary(TOKEN, new Handler(TOKEN)));
    }

    /** The channels of the data file, read once. */
    private static List<Element> channels;

    /** The channels of the data file, each as its element. */
    static synchronized List<Element> channels() {
        if (channels != null) {
            return channels;
        }
        List<Element> all = new ArrayList<Element>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CHANNELS)
                .getElementsByTagName("channel");
            for (int i = 0; i < nodes.getLength(); i++) {
                all.add((Element) nodes.item(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + CHANNELS, e);
        }
        channels = all;
        return all;
    }

    private static Set<String> followersOf(String channel) {
        return followers.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet());
    }

    /** Whether an account follows a channel. */
    static boolean follows(String bareJid, String channel) {
        return followersOf(channel).contains(bareJid);
    }

    /** Sends a post of a channel to each of its followers, as a chat message from the channel. */
    static void post(String channel, String text) {
        for (String follower : followersOf(channel)) {
            ChatServer.deliver(StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(channel),
                EntityImpl.parseUnchecked(follower), MessageStanzaType.CHAT, null, text)
                .addAttribute("id", UUID.randomUUID().toString()).build());
        }
    }

    static final class Handler extends NamespaceHandler {
        Handler(String namespace) {
            super(namespace);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            String sender = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
            Entity to = stanza.getTo();
            String channel = to == null ? "" : to.getBareJID().getFullQualifiedName();
            String country = stanza.getFirstInnerElement().getAttributeValue("country");
            StanzaBuilder reply = StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("query", namespace);
            if (namespace.endsWith(":get")) {
                reply.addAttribute("jid", channel); // the app reads the channel's JID from the query
            }
            if (namespace.endsWith(":register") || TOKEN.equals(namespace)) {
                followersOf(channel).add(sender);
            } else if (namespace.endsWith(":unregister")) {
                followersOf(channel).remove(sender);
            }
            boolean found = false;
            for (Element item : channels()) {
                String jid = item.getAttribute("jid");
                boolean listed = namespace.endsWith(":list") && (country == null || country.equals(item.getAttribute("country")));
                if (listed || namespace.endsWith(":get") && jid.equals(channel)) {
                    found = true;
                    reply.startInnerElement("item", namespace).addAttribute("jid", jid);
                    for (String field : new String[] {"title", "description", "website"}) {
                        reply.startInnerElement(field, namespace)
                            .addText(item.getElementsByTagName(field).item(0).getTextContent()).endInnerElement();
                    }
                    reply.startInnerElement("followers", namespace)
                        .addAttribute("number", String.valueOf(followersOf(jid).size())).endInnerElement();
                    reply.startInnerElement("status", namespace)
                        .addAttribute("registered", follows(sender, jid) ? "yes" : "no").endInnerElement();
                    reply.endInnerElement();
                }
            }
            if (namespace.endsWith(":get") && !found) {
                return AccountModule.error(stanza, StanzaErrorCondition.ITEM_NOT_FOUND, StanzaErrorType.CANCEL, 404);
            }
            return reply.endInnerElement().build();
        }
    }
}
