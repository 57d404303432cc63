package com.solrivia.comm.xmpp.managers;

import android.content.ContentValues;
import android.location.Location;

import java.util.List;

import com.solrivia.service.social.ReactionException;

/**
 * An interface that defines the service contract for any provider that supplies Nearby
 * query results.
 */

public interface NearbyProvider
{
    /**
     * Server-side filter. The defaults of 0, -1 and -1 mean nothing is filtered.
     */
    final class NearbyFilter
    {
        public int gender = 0; // 1=male, 2=female, 0=unspecified
        /**
         * -1 leaves that age bound unset.
         */
        public int minAge = -1;
        public int maxAge = -1;
        
        /**
         * Checks if the filter is set to omit all properties.
         *
         * @return  {@code true} If all properties are omitted;
         *          otherwise {@code false}.
         */
        public final boolean isUnfiltered()
        {
            return gender == 0 && minAge == -1 && maxAge == -1;
        }
        
        /**
         * @param   genderCode
         *          An integer that represents a filter's gender property.
         *
         * @return The gender string associated with the code; or an empty string
         *         if the gender is unspecified.
         */
        public static String genderName(int genderCode)
        {
            String genderName;
            // Maps a code to the string sent in the request, so 2 gives "female" and 0 gives an
            // empty string. Any code outside 0 to 2 throws, which fails a query before anything is
            // sent.
            switch (genderCode)
            {
                case 0:
                    genderName = "";
                    break;
                
                case 1:
                    genderName = "male";
                    break;
                
                case 2:
                    genderName = "female";
                    break;
                
                default:
                    throw new IllegalArgumentException("Gender code is invalid.");
            }
            
            return genderName;
        }
    }
    
    /**
     * Initiates a Nearby query with a specified location, result limit,
     * and server-side filter.
     *
     * @param   location
     *          The coordinates used to query nearby users.
     *
     * @param   nResults
     *          The maximum number of results to fetch.
     *
     * @param   filter
     *          The set of server-side filter properties that will be used for
     *          the query.
     *
     * @return  The list of Nearby user data.
     *
     * @throws  ReactionException
     *          when the query cannot be completed.
     */
    public List<ContentValues> query(Location location, int nResults, NearbyFilter filter) throws ReactionException;
}
