package com.solrivia.provider.social;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contains all the necessary information to retrieve or save social data to and from the database.
 */
public final class SocialContract {

    /**
     * The content URI that identifies this content
     **/
    public static final Uri contentUri = Uri.parse("content://org.apache.android.xmpp.social");

    /** Table for the people seen in your "community". **/
    public static final class Community implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "community";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon().appendPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = "jid";

        /**
         * Row of the distance to the other user, a float value
         * <p/>
         * Type: REAL
         */
        public static final String COLUMN_NAME_DISTANCE = "distance";

        /**
         * Row of the last presence updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_LAST_PRESENCE = "last_presence";

        /**
         * Row of the real name of the user
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_NAME = "profile_name";

        /**
         * Row of the url name of the profile picture
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_IMAGE_URL = "profile_image_url";

        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The jid goes in through appendEncodedPath, so it is not escaped. It must be a single
            // path segment with no '/' in it. Otherwise it splits into extra segments and getJid
            // returns only the first part. For example, "a@b" gives .../community/a@b.
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [community, <jid>], so the jid is at index 1. A URI without a
            // jid segment, such as contentUri itself, makes get(1) throw
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }

        /**
         * Returns a count of the number of rows in a table
         *
         * @return Number of rows in the table
         */
        public static int countCommunity(final ContentResolver contentResolver) {
            // This loads the whole table through a query just to count it; see countRows.
            return countRows(contentUri, contentResolver);
        }

        /**
         * Tests whether a jid is in the community or not by querying the Community table.
         * @param cr Content Resolver
         * @param jid a jid to be tested
         * @return true if there is a jid in the community, false otherwise
         */
        public static boolean isInCommunity(final ContentResolver cr, final String jid) {
            // A null cursor or an empty result means not in the community. Any row returned for
            // the jid URI means present.
            Cursor cursor = null;
            try {
                // The null projection asks for every column, though only the row count is read.
                cursor = cr.query(buildUriForJid(jid), null, null, null, null);
                int count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                }
                return count > 0;
            } finally {
                // The finally block closes the cursor even when getCount throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /** Table for the People. **/
    public static final class People implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "people";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon().appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // This is the same unescaped append as in Community, so the jid must be a single
            // segment.
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // Index 1 fits the one-segment "people" path: [people, <jid>].
            return uri.getPathSegments().get(1);
        }

        /**
         * Clears the whole Community table.
         */
        public static void clearCommunity(final ContentResolver cr) {
            // The null selection and args delete every row of Community, not of People. The number
            // of deleted rows is dropped.
            cr.delete(Community.contentUri, null, null);
        }
    }

    /** Reads the jid from the first path segment of a content URI. **/
    public static final class JidPath implements BaseColumns {

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // This only fits URIs whose table path is one segment, such as community/<jid> or
            // people/<jid>. The reaction URIs keep their jid at index 2.
            return uri.getPathSegments().get(1);
        }
    }

    /** Table for the vCard data of the users. **/
    public static final class VCard2 implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "vcard";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon().appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row of the real name of the user
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_NAME = Community.COLUMN_NAME_PROFILE_NAME;

        /**
         * Row of the url to the profile picture
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_IMAGE_URL =
                Community.COLUMN_NAME_PROFILE_IMAGE_URL;

        /**
         * Row of the url to the profile cover picture
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_COVER_URL = "profile_cover_url";

        /**
         * Row of the user gender string
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_GENDER = "gender";

        /**
         * Row of the user bio
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_BIO = "bio";

        /**
         * Row of the user country code
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_COUNTRY_CODE = "country_code";

        /**
         * Row of the user country name
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_COUNTRY_NAME = "country_name";

        /**
         * Row of indicator if the age shall be revealed or not to another peer
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_AGE_REVEAL = "age_reveal";

        /**
         * Row of the date of birth of the user
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_DATE_OF_BIRTH = "date_of_birth";

        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The jid is appended unescaped, so it must be one segment.
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [vcard, <jid>], so the jid is at index 1.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Table that stores the reaction metadata of one peer.
     */
    public static final class ReactionMetadata {

        /** The path for the table data in this database **/
        public static final String path = "reactions/metadata";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row whether the conversation started or not.
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_CONVERSATION_STARTED =
                "conversation_started";

        /**
         * Row whether the reaction was marked as dismissed.
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_MARKED_AS_DISMISSED =
                "marked_as_dismissed";

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // "reactions/metadata" is appended with appendEncodedPath, so its '/' makes two
            // segments rather than an escaped %2F. The path segments are [reactions, metadata,
            // <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }

        /**
         * Stores whether a conversation with the given user has started.
         * @param cr Content Resolver
         * @param jid the jid of the user that contains the metadata
         * @param isConversationStarded Whether the person is part of an active conversation
         *          or not.
         */
        public static void setConversationStarted(final ContentResolver cr, final String jid,
                                                  final boolean isConversationStarded) {
            // The values hold no jid column, though that column is NOT NULL in the table. The jid
            // travels only in the URI path. The metadata table replaces a jid's row on conflict,
            // so an insert that lands there resets marked_as_dismissed to its default 0.
            final ContentValues values = new ContentValues();
            values.put(ReactionMetadata.COLUMN_NAME_CONVERSATION_STARTED, isConversationStarded);
            cr.insert(ReactionMetadata.contentUri.buildUpon().appendEncodedPath(jid).build(), values);
        }
    }

    /** Table that stores the summary of the received reactions from one peer. **/
    public static final class ReactionSummary implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "reactions/summary";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row of the summarised love reaction count
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_LOVE_REACTION = "love";

        /**
         * Row of the summarised like count
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_LIKE_REACTION = "like";

        /**
         * Row of the summarised smile count
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_SMILE_REACTION = "smile";

        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The two-segment path means a jid URI reads reactions/summary/<jid>. The jid is
            // appended unescaped.
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, summary, <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }

        /**
         * Maps reactionType to one summary column: 1 is love, 2 is like, 3 is smile. Type 0
         * returns 0 without querying, and any other value throws IllegalArgumentException. The
         * method also returns 0 when there is no cursor or no row for the jid.
         */
        public static int getReactionCount(final ContentResolver cr, final String jid, final int
                reactionType) {
            int count = 0;
            final String[] projection;
            switch (reactionType) {
                case 0:
                    // Nothing to do
                    return count;
                case 1:
                    projection = new String[]{COLUMN_NAME_LOVE_REACTION};
                    break;
                case 2:
                    projection = new String[]{COLUMN_NAME_LIKE_REACTION};
                    break;
                case 3:
                    projection = new String[]{COLUMN_NAME_SMILE_REACTION};
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reaction type value: " +
                            reactionType);
            }
            Cursor cursor = null;
            try {
                cursor = cr.query(ReactionSummary.buildUriForJid(jid), projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The projection holds one column, so index 0 is the requested count. Only
                        // the first row is read, and the summary table keeps at most one row per
                        // jid.
                        count = cursor.getInt(0);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }
    }

    /** Table that stores the received reactions. **/
    public static final class ReceivedReactions implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "reactions/received";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row of the type of reaction
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_TYPE = "type";

        /**
         * Row of the timestamp when the other user sent the reaction, integer
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

        /**
         * Row of when the reaction has been seen or not, boolean
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_MARKED_AS_SEEN = "marked_as_seen";

        /**
         * Row of the profile name, string
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_NAME = Community.COLUMN_NAME_PROFILE_NAME;

        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The jid is appended unescaped after the two-segment "reactions/received" path.
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, received, <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }

        /**
         * Returns a count of the number of rows in a table
         * @return Number of rows in the table
         */
        public static int countReceived(final ContentResolver contentResolver) {
            return countRows(ReceivedReactions.contentUri, contentResolver);
        }

        /**
         * Returns a count of the number of rows that have not been seen yet.
         * @return Number of unseen rows in the table
         */
        public static int countUnseen(final ContentResolver contentResolver) {
            // Counts rows whose seen flag is present and not 1, so 0 counts as unseen and NULL
            // never does. Only the jid column is projected because just the row count is used.
            Cursor cursor = contentResolver.query(ReceivedReactions.contentUri,
                    new String[]{Community.COLUMN_NAME_JID},
                    COLUMN_NAME_MARKED_AS_SEEN + " IS NOT NULL AND " +
                            COLUMN_NAME_MARKED_AS_SEEN + " != 1", null, null);

            int count = 0;
            // A null cursor yields 0. When a cursor exists, it is closed even if getCount throws.
            if (cursor != null) {
                try {
                    count = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
            return count;
        }

        /**
         * Marks all received reactions as seen.
         * @param cr a Content resolver
         * @return the number of updated rows
         */
        public static int markAllSeen(final ContentResolver cr) {
            // The null selection targets every row, whether already seen or not.
            final ContentValues values = new ContentValues();
            // true has to end up stored as 1 for the "!= 1" test in countUnseen to treat the row
            // as seen.
            values.put(ReceivedReactions.COLUMN_NAME_MARKED_AS_SEEN, true);
            return cr.update(contentUri, values, null, null);
        }
    }

    /** View that joins the received reactions with the sender's details. **/
    public static final class ReceivedReactionsDetails implements BaseColumns {

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendPath("reactions").appendPath("received_details").build();

        /**
         * These names are the column aliases the reactions_received_details view assigns. Some
         * reuse the source column name, while received_at and reaction_type_received rename
         * timestamp and type.
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        public static final String COLUMN_NAME_REACTION_TYPE_RECEIVED = "reaction_type_received";

        public static final String COLUMN_NAME_RECEIVED_AT = "received_at";

        public static final String COLUMN_NAME_MARKED_AS_SEEN = ReceivedReactions.COLUMN_NAME_MARKED_AS_SEEN;

        public static final String COLUMN_NAME_PROFILE_NAME = VCard2.COLUMN_NAME_PROFILE_NAME;

        public static final String COLUMN_NAME_PROFILE_IMAGE_URL = VCard2.COLUMN_NAME_PROFILE_IMAGE_URL;

        public static final String COLUMN_NAME_PROFILE_COVER_URL = VCard2.COLUMN_NAME_PROFILE_COVER_URL;

        public static final String COLUMN_NAME_GENDER = VCard2.COLUMN_NAME_GENDER;

        public static final String COLUMN_NAME_BIO = VCard2.COLUMN_NAME_BIO;

        public static final String COLUMN_NAME_COUNTRY_CODE = VCard2.COLUMN_NAME_COUNTRY_CODE;

        public static final String COLUMN_NAME_COUNTRY_NAME = VCard2.COLUMN_NAME_COUNTRY_NAME;

        public static final String COLUMN_NAME_DATE_OF_BIRTH = VCard2.COLUMN_NAME_DATE_OF_BIRTH;

        public static final String COLUMN_NAME_AGE_REVEAL = VCard2.COLUMN_NAME_AGE_REVEAL;

        /**
         * This comes from reactions_sent.your_reaction_type through a left join. It is NULL when
         * nothing was sent to that jid.
         */
        public static final String COLUMN_NAME_REACTION_TYPE_SENT = "reaction_type_sent";

        /**
         * The three summary columns are NULL when the jid has no reactions_summary row.
         */
        public static final String COLUMN_NAME_REACTION_SUMMARY_LOVE = "reaction_summary_love";

        public static final String COLUMN_NAME_REACTION_SUMMARY_LIKE = "reaction_summary_like";

        public static final String COLUMN_NAME_REACTION_SUMMARY_SMILE = "reaction_summary_smile";

        /**
         * This is NULL when the jid has no metadata row, even though the table column defaults to
         * 0.
         */
        public static final String COLUMN_NAME_CONVERSATION_STARTED =
                ReactionMetadata.COLUMN_NAME_CONVERSATION_STARTED;

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The contentUri here is built with two appendPath calls, which gives the same two
            // segments as an encoded "reactions/received_details".
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, received_details, <jid>], so the jid is at index
            // 2.
            return uri.getPathSegments().get(2);
        }
    }

    /** View of the reactions exchanged with peers, received and sent. **/
    public static final class ReactionExchange implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "reactions/exchange";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the remote user's jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_REMOTE_USER_JID = "received_from_jid";

        /**
         * Row of the type of reaction received from the remote user
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_RECEIVED_FROM_REMOTE_USER_REACTION_TYPE =
                "reaction_received_type";

        /**
         * Row of the type of reaction sent to the remote user
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_SENT_TO_REMOTE_USER_REACTION_TYPE =
                "reaction_sent_type";

        /**
         * Row of the remote user's profile name, string
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_NAME = Community.COLUMN_NAME_PROFILE_NAME;

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, exchange, <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }
    }

    /** Table that stores all reactions sent. **/
    public static final class SentReactions implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "reactions/sent";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row of the your reaction type to the other user
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_YOUR_REACTION_TYPE = "your_reaction_type";


        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The jid is appended unescaped after "reactions/sent".
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, sent, <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }

        /**
         * Get the reaction type from the Sent table.
         * @param cr a Content Resolver
         * @param remoteUserJid the receiver of the reaction, the remote user
         * @return The reaction type value, 0 if none was found.
         */
        public static int getYourReactionType(final ContentResolver cr, final String remoteUserJid) {
            // A result of 0 means no reaction. This matches the "!= 0" filter in the interchange
            // view and case 0 in getReactionCount.
            int reactionType = 0;
            Cursor cursor = null;
            try {
                cursor = cr.query(buildUriForJid(remoteUserJid),
                        new String[]{COLUMN_NAME_YOUR_REACTION_TYPE}, null, null, null);
                // moveToFirst returns false on an empty cursor, which leaves 0. The sent table
                // holds at most one row per jid.
                if (cursor != null && cursor.moveToFirst()) {
                    reactionType = cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return reactionType;
        }
    }

    /** Table that stores all queued reactions to be sent. **/
    public static final class OutgoingReactionQueue implements BaseColumns {

        /** The path for the table data in this database **/
        public static final String path = "reactions/outgoing_queue";

        /** The content URI that identifies the data in this database **/
        public static final Uri contentUri = SocialContract.contentUri.buildUpon()
                .appendEncodedPath(path).build();

        /**
         * Row of the jid, a string value
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_JID = Community.COLUMN_NAME_JID;

        /**
         * Row of the reaction type to the other user
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_REACTION_TYPE = "reaction_type";

        /**
         * Row of the added timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

        /**
         * Row of the packet state
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_STATE = "state";


        /**
         * Row of the profile name, String
         * <p/>
         * Type: TEXT
         */
        public static final String COLUMN_NAME_PROFILE_NAME = Community.COLUMN_NAME_PROFILE_NAME;

        /**
         * Row of the last updated timestamp
         * <p/>
         * Type: INTEGER
         */
        public static final String COLUMN_NAME_UPDATED = "updated";

        /** Builds the full URI from the relative JID **/
        public static Uri buildUriForJid(final String jid) {
            // The jid is appended unescaped after "reactions/outgoing_queue".
            return contentUri.buildUpon().appendEncodedPath(jid).build();
        }

        /** Gets the jid from the provided url. **/
        public static String getJid(final Uri uri) {
            // The path segments are [reactions, outgoing_queue, <jid>], so the jid is at index 2.
            return uri.getPathSegments().get(2);
        }

        /** Insert a reaction type and the timestamp when it was initially added. **/
        public static Uri insertQueuedReaction(final ContentResolver cr,
                                               final String remoteUserJid,
                                               final int reactionType,
                                               final long timestamp,
                                               final String profileName) {
            // Unlike setConversationStarted, the values here carry the jid, so the insert goes to
            // the table URI. The queue table is UNIQUE on jid with REPLACE, so a second queued
            // reaction for the same peer replaces the first.
            final ContentValues values = new ContentValues();
            values.put(OutgoingReactionQueue.COLUMN_NAME_JID, remoteUserJid);
            values.put(OutgoingReactionQueue.COLUMN_NAME_REACTION_TYPE, reactionType);
            // timestamp is the caller's time of first adding, while updated below is always the
            // current clock.
            values.put(OutgoingReactionQueue.COLUMN_NAME_TIMESTAMP, timestamp);
            // initial state
            values.put(OutgoingReactionQueue.COLUMN_NAME_STATE, 0);
            values.put(OutgoingReactionQueue.COLUMN_NAME_PROFILE_NAME, profileName);
            values.put(OutgoingReactionQueue.COLUMN_NAME_UPDATED, System.currentTimeMillis());
            return cr.insert(OutgoingReactionQueue.contentUri, values);
        }

        /**
         * Addresses the queue row through the jid URI, relying on one row per jid. This refreshes
         * updated but leaves timestamp alone. The return value is what ContentResolver.update
         * reports.
         */
        public static int updateQueueState(final ContentResolver cr,
                                           final String remoteUserJid,
                                           final int state) {
            final ContentValues values = new ContentValues();
            values.put(OutgoingReactionQueue.COLUMN_NAME_STATE, state);
            values.put(OutgoingReactionQueue.COLUMN_NAME_UPDATED, System.currentTimeMillis());
            return cr.update(OutgoingReactionQueue.buildUriForJid(remoteUserJid), values, null,
                    null);
        }
    }

    /**
     * Returns the number of rows for the specified Uri.
     */
    private static int countRows(final Uri uri, final ContentResolver cr) {
        // The null projection and selection fetch every column of every row just to read getCount,
        // so the cost grows with the table.
        Cursor cursor = cr.query(uri, null, null, null, null);

        int count = 0;
        // A null cursor gives 0. When a cursor exists, it is closed even if getCount throws.
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }
}
