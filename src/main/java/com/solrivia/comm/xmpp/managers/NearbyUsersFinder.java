package com.solrivia.comm.xmpp.managers;

import android.content.ContentValues;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

import analytics.Analytics;
import app.chat.model.UserRec;
import community.NearbyRequest;
import community.NearbyResponse;
import com.solrivia.service.social.ReactionException;

/**
 * A provider that supplies results to the Nearby query through the XMPP server.
 */
 
public final class NearbyUsersFinder implements NearbyProvider
{
    /**
     * Obtains a list of user results by sending a Nearby query request to the XMPP server.
     *
     * @param   location
     *          The location that the query will perform relative to.
     *
     * @param   maxResults
     *          The maximum number of results returned by the query.
     *
     * @return  The query results received from the server.
     *
     * @throws  ReactionException
     *          when not connected or when no response arrives in time.
     */
    private static List<NearbyResponse.User> queryUsers(Location location, int maxResults, NearbyFilter filter) throws ReactionException
    {
        List<NearbyResponse.User> results;
        
        XMPPConnection connection = XmppManager.getInstance().getConnection();
        
        // The Xmpp connection to the server must be established
        // in order to retrieve the list of nearby users.
        if (connection == null || !connection.isConnected())
        {
            // Code 1 is thrown when there is no connected session.
            throw new ReactionException(1);
        }
        
        try
        {
            String domain = FederationUtils.getLocalDomainOrNull();
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String resultLimit = String.valueOf(maxResults);
            // No affiliation is sent.
            String affiliation = null;

            // A gender code outside 0 to 2 throws IllegalArgumentException here, before any packet
            // is sent.
            String gender = NearbyFilter.genderName(filter.gender);
            int minAge = filter.minAge;
            int maxAge = filter.maxAge;

            NearbyRequest nearbyRequest = new NearbyRequest(domain, latitude, longitude, resultLimit, affiliation, gender, minAge, maxAge);
            
            String tag = UUID.randomUUID().toString();
            nearbyRequest.setPacketID(tag);
            
            // The collector is created before the send, so a fast reply with this id is not
            // missed.
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(tag));
            
            // The send result is not checked. If the connection dropped in the meantime, the wait
            // below times out and code 8 is thrown.
            XmppManager.sendIfConnected(nearbyRequest);
            
            // Wait for the response until the reply timeout is reached.
            Object reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            // Cancelled so the connection stops collecting packets for this id.
            collector.cancel();
            // A reply of any other type, such as an error IQ, is handled like no response.
            NearbyResponse response = (reply instanceof NearbyResponse) ? (NearbyResponse) reply : null;
            
            if (response == null)
            {
                throw new ReactionException(8);
            }
            
            else
            {
                Analytics.logEvent2("community results received", "result count", Integer.valueOf(response.getUsers().size()).toString());
            }
            
            results = response.getUsers();
        }
        
        catch (UserRec.JidNotSetException e)
        {
            // A JidNotSetException yields an empty list instead of an error.
            new StringBuilder().append("Something wrong with user record: ").append(e);
            results = new ArrayList<NearbyResponse.User>();
        }

        return results;
    }
    
    @Override
    public final List<ContentValues> query(Location location, int nResults, NearbyFilter filter) throws ReactionException
    {
        /* Don't run a query in the event that the following precondition has been violated */
        
        if (location == null)
        {
            // A missing location is reported as code 5 rather than IllegalArgumentException, so
            // callers handle it like other query failures.
            throw new ReactionException(5);
        }
        
        else if (nResults < 0)
        {
            throw new IllegalArgumentException("Number of results cannot be negative.");
        }

        else if (filter == null)
        {
            throw new IllegalArgumentException("Filter is not defined.");
        }

        List<ContentValues> results = new ArrayList<ContentValues>();

        // Zero requested results returns an empty list without contacting the server.
        if (nResults != 0)
        {
            // Run the query to obtain any results.
            List<NearbyResponse.User> users = queryUsers(location, nResults, filter);

            for (NearbyResponse.User user : users)
            {
                ContentValues result = new ContentValues();
                // The jid is rebuilt as username@domain, so "u1" and "d1" give "u1@d1".
                result.put("jid", user.username + "@" + user.domain);
                result.put("distance", user.distance);
                // last_presence is stored as milliseconds since the epoch.
                result.put("last_presence", Long.valueOf(user.lastPresence.getTimeInMillis()));
                result.put("profile_name", user.profileName);
                result.put("profile_image_url", user.profileImageUrl);

                results.add(result);
            }
        }
        
        return results;
    }
}
