/*
 * Keeps the JDK SaslServer as a session attribute between elements: started creates it and sends
 * the first challenge, and respond passes each response element to it; once it is complete, the
 * client's next response authenticates the session as the authorization ID at the server's domain.
 * Any SASL error clears the attribute and answers not-authorized, and a response that arrives with
 * no SaslServer stored answers malformed-request.
 */
package server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.commons.codec.binary.Base64;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AuthorizationResponses;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.modules.core.sasl.handler.AbstractSASLHandler;
import org.apache.vysper.xmpp.modules.core.sasl.handler.AuthHandler;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat-server stand-in: SASL DIGEST-MD5 (RFC 2831), the mechanism the app logs in with
 * (VerificationActivity tells a wrong PIN by "SASL authentication DIGEST-MD5 failed:
 * not-authorized"). Vysper 0.7 has single-step mechanisms only, so this adds the challenge and
 * response steps; the digest itself is the JDK's own DIGEST-MD5 SaslServer, checked against the
 * account's password.
 */
final class DigestMd5 implements SASLMechanism {

    private static final String SERVER = "digest-md5-server";
    private static final AuthorizationResponses RESPONSES = new AuthorizationResponses();

    public String getName() {
        return "DIGEST-MD5";
    }

    /** The auth element: the first challenge. */
    public Stanza started(SessionContext session, SessionStateHolder state, Stanza auth) {
        final String domain = session.getServerJID().getDomain();
        Map<String, String> props = new HashMap<String, String>();
        props.put(Sasl.QOP, "auth");
        try {
            SaslServer server = Sasl.createSaslServer("DIGEST-MD5", "xmpp", domain, props, callbacks -> {
                String user = null;
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        user = ((NameCallback) callback).getDefaultName();
                    } else if (callback instanceof PasswordCallback) {
                        String password = ChatServer.accounts().password(user + "@" + domain);
                        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                    } else if (callback instanceof RealmCallback) {
                        ((RealmCallback) callback).setText(domain);
                    } else if (callback instanceof AuthorizeCallback) {
                        AuthorizeCallback authorize = (AuthorizeCallback) callback;
                        authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                    }
                }
            });
            session.putAttribute(SERVER, server);
            return challenge(server.evaluateResponse(new byte[0]));
        } catch (SaslException e) {
            return RESPONSES.getFailureNotAuthorized();
        }
    }

    /** A response element: the next challenge, success or failure. */
    static Stanza respond(SessionContext session, SessionStateHolder state, Stanza response) {
        SaslServer server = (SaslServer) session.getAttribute(SERVER);
        if (server == null) {
            return RESPONSES.getFailureMalformedRequest();
        }
        try {
            if (server.isComplete()) {
                // the client's answer to the rspauth challenge
                session.putAttribute(SERVER, null);
                session.setInitiatingEntity(EntityImpl.parse(server.getAuthorizationID() + "@" + session.getServerJID().getDomain()));
                state.setState(SessionState.AUTHENTICATED);
                return RESPONSES.getSuccess();
            }
            List<XMLText> texts = response.getInnerTexts();
            byte[] data = texts.isEmpty() ? new byte[0] : Base64.decodeBase64(texts.get(0).getText().getBytes("US-ASCII"));
            return challenge(server.evaluateResponse(data));
        } catch (Exception e) {
            session.putAttribute(SERVER, null);
            return RESPONSES.getFailureNotAuthorized();
        }
    }

    private static Stanza challenge(byte[] data) {
        return new StanzaBuilder("challenge", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_SASL)
            .addText(new String(Base64.encodeBase64(data))).build();
    }

    /** The SASL elements the server takes: auth (any mechanism offered) and response. */
    static final class Dictionary extends NamespaceHandlerDictionary {
        Dictionary() {
            super(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_SASL);
            register(new AuthHandler());
            register(new ResponseHandler());
            seal();
        }
    }

    static final class ResponseHandler extends AbstractSASLHandler {
        public String getName() {
            return "response";
        }

        public boolean isSessionRequired() {
            return true;
        }

        @Override
        protected ResponseStanzaContainer executeWorker(Stanza stanza, SessionContext session, SessionStateHolder state) {
            return new ResponseStanzaContainerImpl(respond(session, state, stanza));
        }
    }
}
