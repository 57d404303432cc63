package server;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;

/**
 * Part of the chat-server stand-in: the handler of one namespace of a service, which answers a get
 * as it answers a set.
 */
abstract class NamespaceHandler extends DefaultIQHandler {
    final String namespace;

    NamespaceHandler(String namespace) {
        this.namespace = namespace;
    }

    @Override
    protected boolean verifyNamespace(Stanza stanza) {
        return verifyInnerNamespace(stanza, namespace);
    }

    @Override
    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
        return handleSet(stanza, server, session);
    }

    /** The trimmed text of the first child of that name, or null when there is none or it is empty. */
    static String text(XMLElement parent, String name) {
        for (XMLElement element : parent.getInnerElementsNamed(name)) {
            return element.getInnerText() == null ? null : element.getInnerText().getText().trim();
        }
        return null;
    }
}
