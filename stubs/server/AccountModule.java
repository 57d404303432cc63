package server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

/**
 * Part of the chat-server stand-in: the account namespaces. jabber:iq:register with the app's
 * fields (username = phone number, password, request = sms or callback, device, lang) creates the
 * account, or gives an existing one the new password and answers 409, and either way sends the
 * PIN, the first four digits of the password (RegisterTask mixes it in), by SMS or by a call;
 * remove deletes the account. The push-token IQ (query in namespace "token") is kept per account.
 */
final class AccountModule extends DefaultModule {

    @Override
    public String getName() {
        return "accounts";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.JABBER_IQ_REGISTER, new RegisterHandler()));
        dictionary.add(new NamespaceHandlerDictionary("token", new TokenHandler()));
    }

    /** What the PIN message says; the app takes the first four-digit word of it. */
    static String pinText(String pin) {
        return "Your verification code is " + pin;
    }

    /** Vysper lets a registration through before login only to its own handler's kind. */
    static final class RegisterHandler extends InBandRegistrationHandler {
        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("query", NamespaceURIs.JABBER_IQ_REGISTER)
                .startInnerElement("username", NamespaceURIs.JABBER_IQ_REGISTER).endInnerElement()
                .startInnerElement("password", NamespaceURIs.JABBER_IQ_REGISTER).endInnerElement()
                .endInnerElement().build();
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            XMLElement query = stanza.getFirstInnerElement();
            Accounts accounts = ChatServer.accounts();
            boolean authenticated = session.getState() == SessionState.AUTHENTICATED;
            if (!query.getInnerElementsNamed("remove").isEmpty()) {
                if (!authenticated) {
                    return error(stanza, StanzaErrorCondition.NOT_AUTHORIZED, StanzaErrorType.AUTH, 401);
                }
                accounts.remove(session.getInitiatingEntity());
                VcardModule.remove(session.getInitiatingEntity());
                return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
            }
            String username = NamespaceHandler.text(query, "username");
            String password = NamespaceHandler.text(query, "password");
            if (username == null || password == null || username.contains("@")) {
                return error(stanza, StanzaErrorCondition.NOT_ACCEPTABLE, StanzaErrorType.MODIFY, 406);
            }
            Entity user = new EntityImpl(username, server.getServerEnitity().getDomain(), null);
            boolean exists = accounts.verifyAccountExists(user);
            if (authenticated && !user.equals(session.getInitiatingEntity())) {
                return error(stanza, StanzaErrorCondition.NOT_AUTHORIZED, StanzaErrorType.AUTH, 401);
            }
            accounts.addUser(user, password);
            if (authenticated) {
                return reply(stanza);
            }
            // The PIN goes to the phone whose number is the account name.
            if (password.length() >= 4 && password.substring(0, 4).matches("[0-9]{4}")) {
                String pin = password.substring(0, 4);
                if ("callback".equals(NamespaceHandler.text(query, "request"))) {
                    StandIns.call(username, pinText(pin));
                } else {
                    StandIns.sms(username, pinText(pin));
                }
            }
            return exists ? error(stanza, StanzaErrorCondition.CONFLICT, StanzaErrorType.CANCEL, 409) : reply(stanza);
        }

        /** The result names its namespace, so that Smack reads it as a Registration. */
        private static Stanza reply(IQStanza stanza) {
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT)
                .startInnerElement("query", NamespaceURIs.JABBER_IQ_REGISTER).endInnerElement().build();
        }
    }

    static final class TokenHandler extends DefaultIQHandler {
        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            // a token handed to a channel is the channel service's (ChannelModule)
            return verifyInnerNamespace(stanza, "token")
                && (stanza.getTo() == null || !stanza.getTo().getDomain().startsWith("official."));
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
            Map<String, String> attributes = new HashMap<String, String>();
            for (Attribute attribute : stanza.getFirstInnerElement().getAttributes()) {
                if (!"xmlns".equals(attribute.getName())) {
                    attributes.put(attribute.getName(), attribute.getValue());
                }
            }
            ChatServer.accounts().setPushRegistration(session.getInitiatingEntity(), attributes);
            return StanzaBuilder.createDirectReply(stanza, true, IQStanzaType.RESULT).build();
        }
    }

    static Stanza error(IQStanza stanza, StanzaErrorCondition condition, StanzaErrorType type, int code) {
        return ServerErrorResponses.getStanzaError(condition, stanza, type, code, null, null, null);
    }
}
