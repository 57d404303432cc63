/*
 * Sends the device's position to the XMPP server as a LocationPacket addressed to the service
 * name, or sends a LocationPacket with no coordinates when sharing is off. One shared instance
 * receives each new connection through newConnection. sendLocation2 either sends at once or, while
 * unconnected, holds the latest location in pendingLocation. newConnection sends that held
 * location once community is active and enabled. getDebugLocation separately reads coordinates
 * from preferences.
 */
package com.solrivia.comm.xmpp.managers;

import android.location.Location;

import packets.LocationPacket;

import analytics.Analytics;
import com.solrivia.app.App;
import com.solrivia.app.CommunityIntents;
import xmpp.handlers.NewConnectionListener;

import org.jivesoftware.smack.XMPPConnection;

public final class LocationPublisher implements NewConnectionListener {
    /**
     * Replaced by each non-null connection passed to newConnection, and null until the first one
     * arrives.
     */
    private volatile XMPPConnection connection;
    private static LocationPublisher instance;
    /**
     * Only the newest unsent location is kept, because each offline call to sendLocation2
     * overwrites it.
     */
    private Location pendingLocation = null;

    private LocationPublisher() {

    }

    public static synchronized LocationPublisher getInstance() {
        if (instance == null) {
            instance = new LocationPublisher();
        }
        return instance;
    }

    @Override
    public synchronized void newConnection(XMPPConnection connection) {
        if (connection != null) {
            this.connection = connection;
            // When community is off, the server gets a packet without coordinates and any held
            // location stays held.
            if (App.isCommunityActive() && CommunityIntents.isCommunityEnabled(App.context)) {
                if (pendingLocation != null) {
                    // The field is cleared before the call because sendLocation2 stores the
                    // location again if the connection is down. The method already holds this
                    // lock, and Java lets it take the lock again.
                    final Location held = pendingLocation;
                    pendingLocation = null;
                    sendLocation2(held);
                }
            } else {
                sendLocationStatus();
            }
        }
    }

    public synchronized void sendLocation2(Location location) {
        new StringBuilder("sendLocation(").append(location).append(")");
        final boolean sharing = CommunityIntents.isCommunityEnabled(App.context);
        if (!sharing) {
            sendLocationStatus();
        } else if (location != null) {
            if (connection != null && connection.isConnected()) {
                final String user = connection.getUser();
                final String serviceName = connection.getServiceName();
                LocationPacket p = new LocationPacket(location.getLatitude(), location.getLongitude());
                p.setFrom(user);
                p.setTo(serviceName);
                connection.sendPacket(p);
                Analytics.logEvent2("updated location");
            } else {
                // The location is held until the next newConnection. A null location is neither
                // sent nor held.
                synchronized (this) {
                    this.pendingLocation = location;
                }
            }
        }
    }

    /**
     * Sends a LocationPacket without coordinates. Nothing is sent when there is no connection or
     * it is down.
     */
    public void sendLocationStatus() {
        if (connection != null && connection.isConnected()) {
            LocationPacket p = new LocationPacket();
            final String user = connection.getUser();
            final String serviceName = connection.getServiceName();
            p.setFrom(user);
            p.setTo(serviceName);
            XmppManager.sendIfConnected(p);
        }
    }

    public static Location getDebugLocation() {
        Location res = null;
        if (App.prefs.contains("dbg_lat") && App.prefs.contains("dbg_long")) {
            // -999999 is the fallback returned when a key is absent, so if either coordinate
            // equals it the method returns null.
            float lat = App.prefs.getFloat("dbg_lat", -999999);
            float lon = App.prefs.getFloat("dbg_long", -999999);
            if (lat != -999999 && lon != -999999) {
                res = new Location("");
                res.setLatitude(lat);
                res.setLongitude(lon);
            }
        }
        return res;
    }
}
