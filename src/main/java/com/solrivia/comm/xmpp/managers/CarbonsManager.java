/*
 * Tracks, per XMPP connection, whether message carbons are on. A static listener creates a manager
 * for each new connection; its constructor advertises the carbons feature through service
 * discovery and stores it in a shared map. Callers get the manager with getInstance and switch
 * carbons with sendCarbonsEnablePacket. getCarbonExtension pulls a received or sent carbon element
 * out of a message.
 */
package com.solrivia.comm.xmpp.managers;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import extensions.CarbonExtension;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/**
 * Manages the carbon xep
 */ 
 
public final class CarbonsManager
{
    /**
     * Volatile so a value written by the thread that sent the request is visible to threads
     * calling isEnabled.
     */
    volatile boolean enabled = false;
        
    Connection connection;
    
    /**
     * The synchronizedMap wrapper makes each get and put synchronized.
     */
    private static Map<Connection, CarbonsManager> instances = Collections.synchronizedMap(new WeakHashMap<Connection, CarbonsManager>());
    
    private CarbonsManager(Connection connection)
    {
        ServiceDiscoveryManager.getInstanceFor(connection).addFeature("urn:xmpp:carbons:2");
        this.connection = connection;
        instances.put(connection, this);
    }
    
    static
    {
        Connection.addConnectionCreationListener(new ConnectionCreationListener()
        {
            @Override
            public final void connectionCreated(Connection connection)
            {
                new CarbonsManager(connection);
            }
        });
    }
    
    public static CarbonsManager getInstance(Connection connection)
    {
        CarbonsManager instance = instances.get(connection);
        // A missing entry creates a manager, and its constructor also stores it in the map.
        return instance == null ? new CarbonsManager(connection) : instance;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Asks the server to turn carbons on or off for this connection and waits for its answer;
     * enabled follows a result reply.
     */
    public void sendCarbonsEnablePacket(boolean newState)
    {
        final CarbonsRequest request = new CarbonsRequest(this, newState);
        request.setType(IQ.Type.SET);
        // The collector is created before sending so a fast reply with this packet ID cannot be
        // missed; the finally block cancels it even if sending throws.
        final PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        final IQ reply;
        try
        {
            connection.sendPacket(request);
            reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        }
        finally
        {
            collector.cancel();
        }
        // A timeout yields null and an error reply has another type; both leave enabled unchanged.
        if (reply != null && reply.getType() == IQ.Type.RESULT)
        {
            enabled = newState;
        }
    }

    public static CarbonExtension getCarbonExtension(Message msg)
    {
        // Received carbons are checked first; null comes back when the message carries neither
        // element.
        CarbonExtension ext = (CarbonExtension) msg.getExtension("received", "urn:xmpp:carbons:2");
        if (ext == null)
        {
            // may have just sent msg to other clients
            ext = (CarbonExtension) msg.getExtension("sent", "urn:xmpp:carbons:2");
        }
        
        return ext;
    }
}
