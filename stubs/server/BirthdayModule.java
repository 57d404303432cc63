package server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

/**
 * Part of the chat-server stand-in: the birthday notice, solrivia:bday. At an account's available
 * presence, each friend (subscription both) whose vCard BDAY falls on that day and who has not
 * told it yet that day sends it, through the server, a chat message with
 * {@code <bday xmlns='solrivia:bday'/>}, which the app shows in that friend's chat as the friend's
 * birthday. Presences themselves are handled as Vysper handles them.
 */
final class BirthdayModule extends DefaultModule {

    static final String NAMESPACE = "solrivia:bday";

    /** The day each account last got the notice of a friend: by "account friend", bare JIDs. */
    private static final Map<String, LocalDate> noticed = new ConcurrentHashMap<String, LocalDate>();

    @Override
    public String getName() {
        return "birthdays";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new DefaultHandlerDictionary(new Handler()));
    }

    static final class Handler extends PresenceHandler {
        @Override
        protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext server, boolean outbound,
                SessionContext session) {
            Stanza result = super.executeCore(stanza, server, outbound, session);
            if (outbound && session != null && stanza.getTo() == null
                    && ((PresenceStanza) stanza).getPresenceType() == null) {
                notices(session.getInitiatingEntity().getBareJID(), LocalDate.now(), server);
            }
            return result;
        }
    }

    /** Sends the account a notice from each friend whose birthday is today, once that day. */
    private static void notices(Entity user, LocalDate today, ServerRuntimeContext server) {
        String day = today.format(DateTimeFormatter.ofPattern("-MM-dd")); // the app writes BDAY as yyyy-MM-dd
        try {
            for (RosterItem friend : ((RosterManager) server.getStorageProvider(RosterManager.class)).retrieve(user)) {
                XMLElement card = VcardModule.card(friend.getJid());
                String birthday = card == null ? null : NamespaceHandler.text(card, "BDAY");
                if (friend.isBoth() && birthday != null && birthday.endsWith(day)
                        && !today.equals(noticed.put(user.getFullQualifiedName() + " " + friend.getJid().getBareJID().getFullQualifiedName(), today))) {
                    ChatServer.deliver(StanzaBuilder.createMessageStanza(friend.getJid().getBareJID(), user,
                        MessageStanzaType.CHAT, null, null).addAttribute("id", UUID.randomUUID().toString())
                        .startInnerElement("bday", NAMESPACE).endInnerElement().build());
                }
            }
        } catch (RosterException e) {
            // no roster: no friends to tell of
        }
    }
}
