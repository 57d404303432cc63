package app.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.profile.Jid;
import app.profile.SqlClause;
import app.profile.UserProfileHelper;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.ArchiveRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.android.xmpp.R;

/**
 * A chat list is very similar, but distinct from, a list of contacts -- it has history information,
 * unread messages and other fields distinct from a list of individuals or groups to chat with.
 *
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
@Deprecated
public final class LegacyChatTable extends BaseDao {

    // matches the group event message types
    public static final String groupTypeFilter = String.format(Locale.US,
            "(%1$s.%2$s IS %3$s) OR (%1$s.%2$s IS %4$s) OR (%1$s.%2$s IS %5$s) OR " +
                    "(%1$s.%2$s IS %6$s) OR (%1$s.%2$s IS %7$s) OR (%1$s.%2$s IS %8$s) OR (%1$s.%2$s IS %9$s) OR (%1$s.%2$s IS %10$s)",
            "message_table_2",
            "type",
            11,
            10,
            8,
            7,
            6,
            12,
            15,
            16);

    // count(read) minus the rows that are read or are group events gives unread non-event
    // messages. Example: 5 messages, 2 read, 1 unread type-7 event and 2 unread texts give 5 - 3 =
    // 2.
    private static final String unreadCountColumn = String.format(
            Locale.US,
            "(count(%1$s.%2$s) - sum(%1$s.%2$s OR %4$s)) AS %3$s",
            "message_table_2",
            "read",
            "unreadchats",
            groupTypeFilter);

    // The third part of getChats looks up each of these names by column index, so every name must
    // exist in the joined result.
    private static final String[] chatListColumns = {
            // fields used in a ChatRecord
            "type",
            "msg",
            "resource",

            // fields used in a PersonRecord
            RosterTable.username.toString(),
            RosterTable.online.toString(),

            // fields used in a VcardRecord
            VcardTable.nick.toString(),
            VcardTable.jid.toString(),
            "jid", ChannelTable.nameColumn.toString(),
            RosterTable.solriviaUser.toString(),
            RosterTable.blockUser.toString(),
            RosterTable.subscriptionStatus.toString()
    };


    private LegacyChatTable() { }


    // Deliberately empty; the old table is only removed by upgradeTable.
    static void createTable() {
        // legacy chat table, do nothing
    }

    static void dropTable() {
        // Do nothing.  Legacy chat table, don't drop
    }

    // Only upgrades from a version below 279 drop chat_table; later upgrades leave the database
    // untouched.
    static void upgradeTable(SQLiteDatabase database, int oldVersion) {
        if (oldVersion < 279)
            database.execSQL("DROP TABLE IF EXISTS " + "chat_table" + ";");
    }

    public static synchronized LegacyChatTable getInstance() {
        if (instance == null) {
            instance = new LegacyChatTable();
        }
        return instance;
    }

    private static LegacyChatTable instance;

    // A local message is deleted only when its archive removal reports success; otherwise it
    // stays.
    public static void removeMessagesFor(final Jid jid) {
        for (MessageRec msg : MessageTable.getChatMessages(jid.toString(), 0)) {
            if (ArchiveRequests.removeArchivedMessage(msg.uniqueKey))
                //I can safely remove it
                MessageTable.deleteMessage(msg);
        }
    }

    public static List<String> getGroupJids() {
        final List<String> jids = new ArrayList<String>();
        // do a query that returns the distinct group jids of the message table.
        final String where = "jid like '%groupchat%'";
        Cursor c = DatabaseHelper.getWrapper().query("message_table_2", new String[]{"jid"},
                where, null, "jid", null);

        // then scan all results and collect the jids
        if (c.getCount() > 0) {
            c.moveToFirst();
            int jidIndex = c.getColumnIndex("jid");

            while (!c.isAfterLast()) {
                String jid = getStringAt(c, jidIndex);
                if (jid != null) {
                    jids.add(jid);
                }
                c.moveToNext();
            }
        }
        closeCursor(c);

        return jids;
    }

    // Returns null when the jid has no messages; otherwise the single record for that jid.
    public static ChatRec getChat(String jid) {
        List<ChatRec> chats = getChats(jid);

        logChats(chats);
        return chats.isEmpty() ? null : chats.get(0);
    }


    // returns: count of all unseen chat records
    public static int getUnreadChatCount() {
        int ret = 0;

        final String[] columns = {String.format(Locale.US, "count(DISTINCT %1$s) AS %2$s", "jid", "TOTAL_NUMBER_OF_UNREAD_CHATS")};

        final String clause = String.format(Locale.US, "(%1$s IS 0) AND (NOT (%2$s))", "read", groupTypeFilter);
        final Cursor c = DatabaseHelper.getWrapper().query(
                "message_table_2", columns, clause, null, null, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                ret = getIntAtOr(c, c.getColumnIndex("TOTAL_NUMBER_OF_UNREAD_CHATS"), 0);
            }
        } catch (final SQLiteException e) {
            Crashlytics.logException(e);
        } finally {
            c.close();
        }

        return ret;
    }

    // With no arguments all chats are returned; otherwise only the given jids. The result is never
    // null.
    public static List<ChatRec> getChats(String... restrictChats) {
        long tstart = System.currentTimeMillis();

        Set<String> restrictJids = null;

        // restrictJids stays null when no jids are given, so its use below must be guarded by the
        // same length check.
        if (restrictChats.length != 0) {
            //first remove duplicates
            restrictJids = new HashSet<String>(Arrays.asList(restrictChats));
        }

        //Fill hashmap that will render the output
        Map<String, ChatRec> chats = new HashMap<String, ChatRec>();

        //PART ONE
        // First step is to initialised all the ChatRecs, and then we query the database
        // a second time in order to fill in the last message field.

        //Use distinct to get group message only once
        final String[] chatColumns = new String[]{
                "jid",
                "max(creation_date) AS message_time_from_message_table",
                unreadCountColumn};

        //Get only chats of selected users if any are given
        final String[] whereArgs = restrictChats.length == 0 ? null : restrictJids.toArray(new String[restrictJids.size()]);
        String where = SqlClause.build("jid", false, whereArgs);

        // do a query that returns a cursor across the entire message table, grouped by jid.
        Cursor c1 = DatabaseHelper.getWrapper().query("message_table_2", chatColumns,
                where, whereArgs, "jid", null, null);

        // per-jid unread count and last activity time from the first query
        Map<String, ChatRec> chatSummaries = new HashMap<String, ChatRec>();

        // scan all results and present as chat
        if (c1.getCount() > 0) {
            // The first query gives one row per jid, holding its newest creation_date and its
            // unread count.
            c1.moveToFirst();

            int jidIndex = c1.getColumnIndex("jid");
            int lastTimeIndex = c1.getColumnIndex("message_time_from_message_table");
            int unreadIndex = c1.getColumnIndex("unreadchats");

            while (!c1.isAfterLast()) {
                ChatRec cr2 = new ChatRec();
                cr2.jid = getStringAt(c1, jidIndex);
                cr2.unreadMessages = getIntAtOr(c1, unreadIndex, 0);
                cr2.lastActivityTime = getStringAt(c1, lastTimeIndex);

                new StringBuilder()
                        .append("stocking chat cr.jid=")
                        .append(cr2.jid)
                        .append(" cr.unreadMessages=")
                        .append(cr2.unreadMessages)
                        .append(" cr.lastMessageTime=")
                        .append(cr2.lastActivityTime);


                // These keys decide which jids the second query fetches, and the values supply
                // time and unread counts.
                chatSummaries.put(cr2.jid, cr2);

                c1.moveToNext();
            }
        }

        closeCursor(c1);

        // If the number of jids is too large we'll go over SQLITE_MAX_VARIABLE_NUMBER, so the
        // jids are queried in slices of 990.
        if (chatSummaries.keySet().size() > 990) {
            new StringBuilder()
                    .append("getChats using multiple queries due to large number of jids (")
                    .append(chatSummaries.keySet().size())
                    .append(")");

            // Each recursive call gets at most 990 jids, so it never splits again. Example: 2100
            // jids give slices 0-990, 990-1980 and 1980-2100, which is three calls.
            List<ChatRec> allChats = new ArrayList<ChatRec>(990*2);
            for (int i = 0; i < chatSummaries.keySet().size(); i += 990){
                int endIndex = Math.min(i + 990, chatSummaries.keySet().size());

                // The map is not modified inside the loop, so each toArray returns the same order
                // and the slices never overlap.
                String[] slice = Arrays.copyOfRange(chatSummaries.keySet().toArray(new String[chatSummaries.size()]), i, endIndex);
                allChats.addAll(getChats(slice));
            }
            // The slices' results are returned as they are; part two never runs for the full set.
            return allChats;
        }

        // PART TWO

        /*  In this part we assemble a request that fetches, for each jid found above, its latest
         *  message joined with the roster, channel and vcard data.
         */
        final StringBuilder whereClause2 = new StringBuilder();

        int index = 0;
        // The values are escaped and inlined, not bound, so this clause adds no bound variables.
        // If two messages of a jid share the newest creation_date, both rows match.
        String format = " ( %1$s.%2$s = %3$s AND " + "%4$s.%5$s = %6$s )";
        for (String j : chatSummaries.keySet()) {
            // build the where clause as "( jid = '<jid1>' AND creation_date = '<time1>' ) OR ..."
            if (index > 0) {
                whereClause2.append(" OR ");
            }

            whereClause2.append(
                    String.format(Locale.US,
                            format,
                            "message_table_2", "jid", DatabaseUtils.sqlEscapeString(String.valueOf(j)),
                            "message_table_2", "creation_date",
                            DatabaseUtils.sqlEscapeString(String.valueOf(chatSummaries.get(j).lastActivityTime))));
            index++;
        }

        new StringBuilder()
                .append("second where clause =")
                .append(whereClause2.toString());

        // pattern is: SELECT <cols> FROM messages LEFT JOIN roster LEFT JOIN channel LEFT JOIN vcard WHERE <clause>
        String table = "message_table_2" + " " +
                "LEFT JOIN " + RosterTable.table + " ON " + "message_table_2" + "." + "jid" + " = " + RosterTable.table + "." + RosterTable.rosterJid + " " +
                "LEFT JOIN " + ChannelTable.table + " ON " + "message_table_2" + "." + "jid" + " = " + ChannelTable.table + "." + ChannelTable.jidColumn + " " +
                "LEFT JOIN " + VcardTable.table + " ON " + "message_table_2" + "." + "jid" + " = " + VcardTable.table + "." + VcardTable.jid;

        // When chatSummaries is empty the WHERE clause is empty and every joined row is returned.
        // The null check on cr2 below then skips them all.
        Cursor cursor = DatabaseHelper.getWrapper().query(table, chatListColumns, whereClause2.toString(), null, null,
                "creation_date" + " DESC, " + "jid" + " ASC", null);
        // only one ChatRec is produced per jid, even if the join returns several rows

        new StringBuilder()
                .append("Retval: ")
                .append(cursor.getCount());

        // -----------------------------------------------------------------------------
        // third part
        // this code reads the second cursor and adds the info in the hashmap "chats"
        // -----------------------------------------------------------------------------

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            final int msg = cursor.getColumnIndex("msg");
            final int type = cursor.getColumnIndex("type");
            final int resource = cursor.getColumnIndex("resource");
            final int username = cursor.getColumnIndex(RosterTable.username.toString());
            final int isVisible = cursor.getColumnIndex(RosterTable.online.toString());
            final int nickname = cursor.getColumnIndex(VcardTable.nick.toString());
            final int channel = cursor.getColumnIndex(ChannelTable.nameColumn.toString());
            final int vcardJid = cursor.getColumnIndex(VcardTable.jid.toString());
            final int messageJidIndex = cursor.getColumnIndex("jid");
            final int solriviaUserIndex = cursor.getColumnIndex(RosterTable.solriviaUser.toString());
            final int blockIndex = cursor.getColumnIndex(RosterTable.blockUser.toString());
            final int subscriptionStatus = cursor.getColumnIndex(RosterTable.subscriptionStatus.toString());

            while (!cursor.isAfterLast()) {
                ChatRec cr3;

                final String jid = getStringAt(cursor, messageJidIndex);
                // Only the first row per jid is used; with the DESC order that is the newest
                // matching row.
                if (!chats.containsKey(jid)) {
                    // so this is sort of ugly. we have to synthesize a ChatRec.
                    ChatRec cr2 = chatSummaries.get(jid);
                    if (cr2 == null) {
                        cursor.moveToNext();
                        continue;
                    }

                    cr3 = new ChatRec();
                    // A null or missing flag counts as set, so such contacts fall back to the
                    // nickname rather than the jid's user part.
                    boolean isSolriviaUser = getIntAtOr(cursor, solriviaUserIndex, 1) != 0;

                    cr3.lastActivityTime = cr2.lastActivityTime;
                    cr3.unreadMessages = cr2.unreadMessages;
                    // Set whenever a vcard row joined for this jid.
                    cr3.isMuted = AppUtils.isNotEmpty(getStringAtOr(cursor, vcardJid, null));
                    cr3.jid = getStringAt(cursor, messageJidIndex);
                    cr3.isVisible = AppUtils.isNonZero(getIntAtOr(cursor, isVisible, 0));
                    // Groups are recognised by the same "groupchat" substring that getGroupJids
                    // matches.
                    cr3.isGroup = cr3.jid.contains("groupchat");

                    final String tmpNickname = getStringAtOr(cursor, nickname, "");
                    final String tmpChannel = getStringAtOr(cursor, channel, "");
                    final String roster = getStringAtOr(cursor, username, "");
                    final Jid recordJid = new Jid(cr3.jid);

                    // The name must be set before the switch, because the type 13 text embeds
                    // cr3.name. Groups use the vcard nick and channels the channel name. Others
                    // use the roster name, then the nickname, and the jid's user part only when
                    // the flag is clear and no nickname exists.
                    if (cr3.isGroup) {
                        cr3.name = tmpNickname;
                    } else if (recordJid.isChannel()) {
                        cr3.name = tmpChannel;
                    } else {
                        cr3.name = roster;
                        new StringBuilder().append("user name set to: ").append(cr3.name);
                        if(!AppUtils.isNotBlank(cr3.name)) {
                            if (!isSolriviaUser && !AppUtils.isNotEmpty(tmpNickname)) {
                                new StringBuilder()
                                        .append("identified as not solriviaUser and here is the info we have nameFromVcard=")
                                        .append(tmpNickname)
                                        .append(" nameFromRoster=")
                                        .append(roster);

                                cr3.name = recordJid.getUserPart();
                            } else {
                                cr3.name = tmpNickname;
                                new StringBuilder()
                                        .append("user name set to nickname: ")
                                        .append(cr3.name)
                                        .append(" and here is the info we have nameFromVcard=")
                                        .append(tmpNickname)
                                        .append(" nameFromRoster=")
                                        .append(roster);
                            }
                        }
                    }

                    // The resource column is passed to getSenderName as a jid for the event types
                    // below.
                    cr3.lastMessageText = getStringAt(cursor, resource);

                    // A null type becomes -1, which hits the default branch and keeps the raw msg
                    // text.
                    int chatType = getIntAtOr(cursor, type, -1);
                    String fullName = getStringAt(cursor, msg);

                    // message type codes of the message table
                    switch (chatType) {
                        case 3:
                            fullName = "STICKER";
                            break;
                        case 6:
                            String whoLeft = getSenderName(cr3.lastMessageText);
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.left_group),
                                    new String[]{whoLeft});
                            break;
                        case 7:
                            String whoJoined = getSenderName(cr3.lastMessageText);
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.joined_group), new String[]{whoJoined});
                            break;
                        case 8:
                            String whoChangedImage = getSenderName(cr3.lastMessageText);
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.group_image_change),
                                    new String[]{whoChangedImage});
                            break;
                        case 10:
                            String whoChangedCover = getSenderName(cr3.lastMessageText);
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.group_cover_change),
                                    new String[]{whoChangedCover});
                            break;
                        case 9:
                            String whoChangedName = getSenderName(cr3.lastMessageText);
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.group_name_change),
                                    new String[]{whoChangedName});
                            break;
                        case 13:
                            fullName = AppUtils.formatRtl(App.context.getString(R.string.birthday_message_chat), new String[]{cr3.name});
                            break;
                        case 15:
                            fullName = App.context.getString(R.string.destroy_group);
                            break;
                        case 16:
                            fullName = App.context.getString(R.string.you_left_the_group);
                            break;
                        default:
                            break;
                    }
                    cr3.lastMessage = fullName;
                    // Only a stored value of exactly 1 marks the chat as archived.
                    cr3.isArchived = getIntAtOr(cursor, blockIndex, 0) == 1;
                    // Only persons read a subscription status; groups and channels always get NON.
                    cr3.subscriptionStatus = ContactRec.SubscriptionStatus.fromCode(
                            cr3.isPerson() ?
                                    getIntAtOr(cursor, subscriptionStatus, ContactRec.SubscriptionStatus.NON.code) :
                                    ContactRec.SubscriptionStatus.NON.code);
                    chats.put(cr3.jid, cr3);

                } // if
                // increment the outer index
                cursor.moveToNext();
            } // while

        } // if

        // now close out the cursor
        closeCursor(cursor);

        new StringBuilder()
                .append("returning retval: ")
                .append(chats.size());

        logChats(new ArrayList<ChatRec>(chats.values()));

        new StringBuilder()
                .append("getChats ends, timeSpent=")
                .append(System.currentTimeMillis() - tstart);

        // The order comes from the HashMap, not from the query's ORDER BY.
        return new ArrayList<ChatRec>(chats.values());
    }

    // Lookup order: the local user's own name, then the roster username, then the vcard resource,
    // else the fixed fallback text. A roster record with a null username yields null.
    private static String getSenderName(String jid) {
        String who = "A group member";
        UserProfileHelper.fetchVcardIfNeeded(new Jid(jid));

        UserRec localUser = UserRec.getInstance();
        String localJid = localUser.getJidSafe();

        if (AppUtils.isNotEmpty(localJid) && localJid.equals(jid)) {
            who = localUser.name;
        } else {
            ContactSummary record = RosterTable.getPerson(jid);
            if (record != null) {
                who = record.username;
            } else {
                UserVcard vcard = VcardTable.getVcard(jid);
                if (vcard != null) {
                    who = vcard.resource;
                }
            }
        }
        return who;
    }

    private static void logChats(List<ChatRec> chats) {
        int count = 0;
        for (ChatRec c : chats) {
            ++count;
            new StringBuilder()
                    .append("Record #")
                    .append(count)
                    .append(": ")
                    .append(c.toString());
        }
    }
}
