package xmpp.handlers;

import org.jivesoftware.smack.XMPPConnection;

public abstract interface ConnectionListener2{
    public abstract void newConnection(XMPPConnection connection);

}
