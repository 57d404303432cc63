/*
 * Keeps the chat roster in one SQLite table keyed by bare jid, with per-contact flags for
 * blocking, favourites, online state, subscription, user type, phonebook membership and server
 * sync. The static initializer builds the schema once. createTable, dropTable and onUpgrade create
 * or migrate it, and onUpgrade also moves rows out of the older contacts_table into this table and
 * ChannelTable. Static writers build ContentValues and send them through
 * DatabaseHelper.getWrapper(). Readers query the same wrapper, often left-joined with VcardTable
 * on the jid, and map rows into ContactRec or ContactSummary, translating the stored user-type
 * codes 0, 1 and 2 with userTypeOf and userTypeToInt.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserRec;
import app.profile.AccountJid;
import app.profile.Jid;
import app.profile.SqlClause;
import app.profile.UserProfileHelper;

import sql.Column;
import sql.Column.ColumnType;
import sql.Table;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.MuteManager.MuteDuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The singleton instance only describes the schema to TableSchema; every data operation is static
 * and works on the shared table field.
 */
public final class RosterTable extends TableSchema {

    /**
     * Stored in solrivia_user as 0 for NONJONGLA, 1 for SOLRIVIA and 2 for OPENJONGLA. INVALID has
     * no code of its own: userTypeToInt writes it as 0, and userTypeOf returns it for any code
     * outside 0 to 2.
     */
    public enum UserType {
        NONJONGLA,
        SOLRIVIA,
        OPENJONGLA,
        INVALID
    }

    /**
     * The primary key holds the bare address, because toContentValues strips any resource before
     * writing, so lookups must pass a bare jid to match.
     */
    public final static Column rosterJid = new Column("roster_jid", ColumnType.TEXT);
    public final static Column username = new Column("username", ColumnType.TEXT);
    /**
     * Package-private so the migration code can name it; the check expression set below limits its
     * values to the four subscription codes.
     */
    final static Column subscriptionStatus = new Column("subscription_status", ColumnType.INTEGER);
    public final static Column blockUser = new Column("block_user", ColumnType.INTEGER);
    public final static Column solriviaUser = new Column("solrivia_user", ColumnType.INTEGER);
    final static Column online = new Column("online", ColumnType.INTEGER);
    private final static Column solriviaStatus = new Column("solrivia_status", ColumnType.TEXT);
    public final static Column synchedWithServer = new Column("synched_with_server", ColumnType.INTEGER);
    private final static Column lastSeenDate = new Column("last_seen_date", ColumnType.TEXT);
    private final static Column userFavorite = new Column("user_favorite", ColumnType.INTEGER);
    public final static Column inPhonebook = new Column("in_phonebook", ColumnType.INTEGER);

    /**
     * Millisecond timestamp written by updateLastChecked and used only to order
     * getJidsToInspectForViability; no reader maps it into a record.
     */
    private final static Column lastCheckedAgainstServer = new Column("last_checked_against_server", ColumnType.INTEGER);

    /**
     * Built once in the static block; onUpgrade temporarily changes its tableName, so toString and
     * toSql reflect whatever name it holds at that moment.
     */
    public final static Table table;

    static {
        // With these NOT NULL constraints, an insert that leaves out favourite, blocked or online
        // state fails; toContentValues puts all three.
        userFavorite.notNull = true;
        rosterJid.primaryKey = true;
        blockUser.notNull = true;
        // Rows inserted without a sync flag get 0, which getUnsynchedContacts treats as not yet
        // synched.
        synchedWithServer.defaultValue = "0";
        synchedWithServer.notNull = true;
        online.notNull = true;

        // IS never yields NULL, so a NULL status makes every term false and fails the check,
        // whereas a chain of = comparisons would let NULL through.
        subscriptionStatus.checkExpression =
                subscriptionStatus + " IS " + ContactRec.SubscriptionStatus.NON.code + " OR " +
                subscriptionStatus + " IS " + ContactRec.SubscriptionStatus.TO.code + " OR " +
                subscriptionStatus + " IS " + ContactRec.SubscriptionStatus.FROM.code + " OR " +
                subscriptionStatus + " IS " + ContactRec.SubscriptionStatus.BOTH.code;

        // Columns are added in this order, so the generated CREATE statement ends with
        // last_checked_against_server and in_phonebook, the same two columns onUpgrade appends to
        // older tables with ALTER TABLE.
        final Table newTable = new Table("roster_table");
        newTable.add(rosterJid);
        newTable.add(username);
        newTable.add(subscriptionStatus);
        newTable.add(blockUser);
        newTable.add(solriviaUser);
        newTable.add(online);
        newTable.add(solriviaStatus);
        newTable.add(synchedWithServer);
        newTable.add(lastSeenDate);
        newTable.add(userFavorite);
        newTable.add(lastCheckedAgainstServer);
        newTable.add(inPhonebook);

        // Assigned from a local so the final field is set exactly once, after every column and
        // constraint is in place.
        table = newTable;
    }

    @Override
    public Column[] getColumns() {
        // Ten of the twelve table columns are listed; synched_with_server and
        // last_checked_against_server are not.
        return new Column[] {rosterJid, username, subscriptionStatus, blockUser, solriviaUser, online, solriviaStatus, userFavorite, lastSeenDate, inPhonebook};
    }

    @Override
    public Column getKeyColumn() { return rosterJid; }

    @Override
    public String getTableName() { return table.toString(); }

    @Override
    public Table getTable() { return table; }

    private static RosterTable instance;
    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized RosterTable getInstance() {
        if (instance == null)
            instance = new RosterTable();
        return instance;
    }
    private RosterTable() {}

    /**
     * toSql uses the table's current name, which lets onUpgrade create a temporary copy by
     * renaming the table object first.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(table.toSql());
    }

    /**
     * Runs through the shared wrapper rather than a raw SQLiteDatabase, unlike createTable and
     * onUpgrade.
     */
    static void dropTable() {
        DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * The version blocks run in order and each tests oldVersion on its own, so an old database
     * passes through every later step that applies. For example, oldVersion 250 runs the 269, 282,
     * 284 and 285 blocks but skips the 292 and 305 ALTERs: the 282 block already built the table
     * from toSql, which includes both columns.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Crashlytics.log("Upgrading database from version " + oldVersion + " to " + newVersion);

        // Below 220, contacts_table is dropped without copying and the roster starts empty; the
        // return skips every later step because toSql already produced the current schema.
        if (oldVersion < 220) {
            db.execSQL("DROP TABLE contacts_table;");
            db.execSQL(table.toSql());
            return;
        }

        // These Column objects only supply the names of contacts_table columns for the SQL strings
        // below; they are never used to create a table.
        final Column oldColumn = new Column("phone_number", ColumnType.TEXT);
        oldColumn.primaryKey = true;
        final Column favoriteColumn = new Column("user_favorite", ColumnType.INTEGER);
        final Column userNameColumn = new Column("username", ColumnType.TEXT);
        final Column blockedColumn = new Column("block_user", ColumnType.INTEGER);
        final Column solriviaUserColumn = new Column("solrivia_user", ColumnType.INTEGER);
        final Column inRoster = new Column("in_roster", ColumnType.INTEGER);
        inRoster.defaultValue = "0";
        final Column status = new Column("solrivia_status", ColumnType.TEXT);
        final Column onlineColumn = new Column("online", ColumnType.INTEGER);
        final Column groupName = new Column("group_name", ColumnType.TEXT);
        final Column contactType1 = new Column("contact_type1", ColumnType.INTEGER);
        final Column isGroup = new Column("is_group", ColumnType.INTEGER);
        final Column lastSeenDateColumn = new Column("last_seen_date", ColumnType.TEXT);
        final Column isFollowingColumn = new Column("is_following", ColumnType.INTEGER);
        final Column isOfficialColumn = new Column("is_official", ColumnType.INTEGER);
        final Column numberColumn = new Column("follower_number", ColumnType.TEXT);

        // Databases from 220 to 232 lack the three channel columns, which the 282 copy into
        // ChannelTable reads, so they are added first with defaults.
        if (oldVersion >= 220 && oldVersion < 233) {
            final String addCol = "ALTER TABLE contacts_table ADD COLUMN ";
            db.execSQL(addCol + isFollowingColumn + " INTEGER DEFAULT 0");
            db.execSQL(addCol + isOfficialColumn + " INTEGER DEFAULT 0");
            db.execSQL(addCol + numberColumn + " TEXT");
        }

        // Adds in_roster for databases from 220 to 268, so contacts_table has that column before
        // the 282 block drops it.
        if (oldVersion >= 220 && oldVersion < 269) {
            db.execSQL("ALTER TABLE contacts_table ADD COLUMN " + inRoster + " INTEGER DEFAULT 0");
        }

        // Splits contacts_table into the roster and channel tables; both must exist before either
        // copy runs, and the source table is dropped only after both copies.
        if (oldVersion >= 220 && oldVersion < 282) {
            // create the roster and channel tables
            createTable(db);
            ChannelTable.createTable(db);

            // The mapping is by position: phone_number becomes roster_jid and contact_type1
            // becomes subscription_status, while the other seven columns keep their names. IS NOT
            // 1 keeps rows whose is_group or is_official flag is 0 or NULL.
            try {
                // copy the contacts that are neither groups nor official accounts
                final String copySql = "INSERT INTO %1$s (%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s) "
                        + "SELECT %11$s,%12$s,%13$s,%14$s,%15$s,%16$s,%17$s,%18$s,%19$s "
                        + "FROM %20$s "
                        + "WHERE (%21$s IS NOT 1) AND (%22$s IS NOT 1);";
                // A SQLiteException here is caught, so the migration continues to the channel copy
                // and the drop even if no roster rows were copied.
                db.execSQL(String.format(Locale.US, copySql, RosterTable.table, RosterTable.rosterJid, RosterTable.username, RosterTable.subscriptionStatus,
                        RosterTable.blockUser, RosterTable.solriviaUser, RosterTable.online, RosterTable.solriviaStatus, RosterTable.userFavorite, RosterTable.lastSeenDate,
                        oldColumn, userNameColumn, contactType1, blockedColumn, solriviaUserColumn, onlineColumn, status, favoriteColumn, lastSeenDateColumn, "contacts_table",
                        isGroup, isOfficialColumn));
            }
            catch (final SQLiteException e) {
                // a failed copy is ignored
            }

            // Only rows whose is_official is exactly 1 are copied, so every row ends up in at most
            // one of the two new tables.
            try {
                // copy the official accounts into the channel table
                final String copySql = "INSERT INTO %1$s (%2$s,%3$s,%4$s,%5$s,%6$s,%7$s) "
                        + "SELECT %8$s,%9$s,%10$s,%11$s,%12$s,%13$s "
                        + "FROM %14$s "
                        + "WHERE %15$s IS 1;";
                // The mapping is by position: username becomes the name, solrivia_status the cover,
                // group_name the description, follower_number the follower count, is_following the
                // following flag and phone_number the jid.
                db.execSQL(String.format(Locale.US, copySql, ChannelTable.table, ChannelTable.nameColumn, ChannelTable.coverColumn, ChannelTable.descriptionColumn,
                        ChannelTable.followerCountColumn, ChannelTable.followingColumn, ChannelTable.jidColumn,
                        userNameColumn, status, groupName, numberColumn, isFollowingColumn, oldColumn, "contacts_table", isOfficialColumn));
            }
            catch (final SQLiteException e) {
                // a failed copy is ignored
            }

            // drop the old table
            db.execSQL("DROP TABLE contacts_table;");
        }


        // Rebuilds the table through a temporary copy so that only rows with a known subscription
        // code survive. synched_with_server, last_checked_against_server and in_phonebook are not
        // copied, so surviving rows take those columns' defaults, and getUnsynchedContacts then
        // reports each of them.
        if (oldVersion < 284) {
            // Captured before the rename so the DROP and the final copy target the real table.
            final String fromName = table.toString();      // original name
            // the table's name is changed temporarily so that its toString and create statement use the temporary name
            if (!table.renamed) {
                table.renamed = true;
                table.tableName += "_tEmp0RarY";
            }
            final String toName = table.toString();        // temp name

            // The temporary table gets the current schema, including the subscription check, under
            // the suffixed name.
            db.execSQL(table.toSql());
            // copy the rows that have a known subscription status
            final String copySql = "INSERT INTO %1$s (%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s) "
                    + "SELECT %2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s "
                    + "FROM %11$s "
                    + "WHERE (%4$s IS %12$s) OR (%4$s IS %13$s) OR (%4$s IS %14$s) OR (%4$s IS %15$s);";
            // A row whose status is NULL, or a code outside the four listed, fails all four IS
            // tests and is left behind when the original table is dropped.
            db.execSQL(String.format(Locale.US, copySql, toName, rosterJid, username, subscriptionStatus,
                    blockUser, solriviaUser, online, solriviaStatus, userFavorite, lastSeenDate,
                    fromName, ContactRec.SubscriptionStatus.BOTH.code, ContactRec.SubscriptionStatus.NON.code,
                    ContactRec.SubscriptionStatus.TO.code, ContactRec.SubscriptionStatus.FROM.code));

            // rename back
            if (table.renamed) {
                // Clearing the flag together with stripping the suffix keeps the shared table
                // object consistent for every later toString call.
                table.renamed = false;
                // Removes exactly as many characters as the suffix has, restoring the name
                // captured in fromName.
                table.tableName = table.tableName.substring(0, table.tableName.length()-"_tEmp0RarY".length());
            }
            // drop old table, create new, copy back the values
            db.execSQL("DROP TABLE " + fromName);
            // Recreates the table under its real name, then copies the nine columns back and drops
            // the temporary table.
            db.execSQL(table.toSql());
            db.execSQL(String.format(Locale.US, "INSERT INTO %1$s (%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s) SELECT %2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s FROM %11$s;",
                    fromName, rosterJid, username, subscriptionStatus,
                    blockUser, solriviaUser, online, solriviaStatus, userFavorite, lastSeenDate,
                    toName));
            db.execSQL("DROP TABLE " + toName);
        }

        // Runs after the 284 rebuild, so only rows with one of the four known codes remain to be
        // remapped.
        if (oldVersion < 285) {
            // remap the old subscription status codes to the new ones
            final String tmpTableName = "statustmp";
            db.execSQL("CREATE TABLE " + tmpTableName + " (oldstatus INTEGER, newstatus INTEGER);");
            db.execSQL("INSERT INTO " + tmpTableName + " VALUES (1, 1);");
            db.execSQL("INSERT INTO " + tmpTableName + " VALUES (2, 4);");
            db.execSQL("INSERT INTO " + tmpTableName + " VALUES (3, 2);");
            db.execSQL("INSERT INTO " + tmpTableName + " VALUES (4, 3);");
            // A single UPDATE reads each row's old value through the lookup table, so no status is
            // remapped twice: old 2 becomes 4 and is not then read again as old 4 and turned into
            // 3.
            db.execSQL("UPDATE " + table.toString() + " SET " + subscriptionStatus + "=(SELECT newstatus FROM " +
                    tmpTableName + " WHERE oldstatus=" + subscriptionStatus + ");");
            db.execSQL("DROP TABLE " + tmpTableName + ';');
        }

        if (oldVersion >= 284 && oldVersion < 292) {
            // The default is a literal millisecond value fixed when the upgrade runs; existing
            // rows take it, and so do later inserts that leave the column out. A table created by
            // toSql has no such default, so rows there start as NULL.
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + lastCheckedAgainstServer + " INTEGER DEFAULT " + System.currentTimeMillis());
        }

        if (oldVersion >= 284 && oldVersion < 305) {
            // Existing rows start as not in the phonebook.
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + inPhonebook + " INTEGER DEFAULT 0");
        }
    }

    // Builds the ContentValues of a contact for insert or update; null if the jid's domain is not valid
    private static ContentValues toContentValues(final ContactRec contactRec) {
        // Callers must handle the null return; insertPerson turns it into -1 and
        // updatePhoneBookContact skips its insert.
        if (!FederationUtils.isValidJid(new Jid(contactRec.jid))) {
            new StringBuilder("Domain not valid for ").append(contactRec.jid);
            return null;
        }

        final ContentValues contentValues = new ContentValues();
        // Only the bare address is stored, so "a@b/phone" is written as "a@b" and later lookups
        // must use the bare form.
        contentValues.put(rosterJid.toString(), StringUtils.parseBareAddress(contactRec.jid));
        contentValues.put(username.toString(), contactRec.username);
        contentValues.put(blockUser.toString(), contactRec.blocked);
        contentValues.put(synchedWithServer.toString(), contactRec.synchedWithServer);
        contentValues.put(solriviaUser.toString(), userTypeToInt(contactRec.userType));
        contentValues.put(online.toString(), contactRec.online);
        contentValues.put(solriviaStatus.toString(), contactRec.status);
        contentValues.put(userFavorite.toString(), contactRec.favourite);
        contentValues.put(subscriptionStatus.toString(), contactRec.subscriptionStatus.code);
        contentValues.put(inPhonebook.toString(), contactRec.inPhonebook);
        return contentValues;
    }

    // Delete a person record
    public static long deleteContact(final String jid) {
        // Returns the number of rows deleted; the jid is matched exactly, so one carrying a
        // resource finds no bare row.
        return DatabaseHelper.getWrapper().delete(table.toString(), rosterJid + "=?", new String[] {jid});
    }
    
    /**
     * Inserts a roster entry.
     */
    public static long insertPerson(final ContactSummary contact) {
        // A ContactSummary passes straight to toContentValues, which takes a ContactRec; -1
        // signals an invalid domain before any insert is tried.
        final ContentValues contentValues = toContentValues(contact);
        if (contentValues == null) return -1;

        // lastSeenDate is added here because toContentValues does not write it.
        contentValues.put(lastSeenDate.toString(), contact.lastSeenDate);
        contentValues.put(solriviaUser.toString(), userTypeToInt(contact.userType)); // also set in toContentValues

        new StringBuilder("insertPerson: ").append(contentValues);
        return insertRow(table.toString(), contentValues);
    }

    /**
     * Updates the name, subscription, user type and phonebook flag only where the stored
     * subscription code is at least the new one. When no row is updated, it tries an insert of the
     * full record instead, marked as not synched.
     */
    public static void updatePhoneBookContact(ContactRec contact) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(username.toString(), contact.username);
        contentValues.put(subscriptionStatus.toString(), contact.subscriptionStatus.code);
        contentValues.put(solriviaUser.toString(), userTypeToInt(contact.userType));
        contentValues.put(inPhonebook.toString(), contact.inPhonebook);

        new StringBuilder("updatePhoneBookContact: ").append(contentValues);
        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        // For example, with a new code of 2 a stored 4 is overwritten and a stored 1 is left
        // alone. String.valueOf turns a null jid into the text "null", which no stored jid
        // matches.
        int updated = dbw.update(table.toString(), contentValues, rosterJid + "=? AND " + subscriptionStatus + " >= " + contact.subscriptionStatus.code,
                new String[] { String.valueOf(contact.jid) });
        // no row updated: insert the contact instead
        if (updated <= 0) {
            // Set before toContentValues so the inserted row stores 0 and getUnsynchedContacts
            // picks it up.
            contact.synchedWithServer = false;
            final ContentValues addData = toContentValues(contact);
            if (addData != null) {
                addData.put(solriviaUser.toString(), userTypeToInt(contact.userType));
                new StringBuilder("insertContact: ").append(addData);
                insertRow(table.toString(), addData);
            }
        }
    }

    /**
     * Changes only the username, whatever the stored subscription state, and returns the number of
     * rows updated.
     */
    public static int updateUsername(final String jid, final String contactName) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(username.toString(), contactName);
        new StringBuilder("updateUsername: ").append(contentValues);
        return DatabaseHelper.getWrapper().update(table.toString(), contentValues, rosterJid + "=?", new String[] { jid });
    }

    /**
     * Uses the same subscription guard as updatePhoneBookContact but never inserts; it returns 0
     * when the jid is missing or the stored code is lower. Block, favourite and online flags are
     * untouched.
     */
    public static int updatePerson(final ContactSummary contact) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(username.toString(), contact.username);
        contentValues.put(solriviaUser.toString(), userTypeToInt(contact.userType));
        contentValues.put(subscriptionStatus.toString(), contact.subscriptionStatus.code);
        contentValues.put(synchedWithServer.toString(), contact.synchedWithServer);
        contentValues.put(lastSeenDate.toString(), contact.lastSeenDate);
        contentValues.put(inPhonebook.toString(), contact.inPhonebook);

        new StringBuilder("updatePerson: ").append(contentValues);
        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        return dbw.update(table.toString(), contentValues, rosterJid + "=? AND " + subscriptionStatus + " >= " + contact.subscriptionStatus.code,
                new String[] { String.valueOf(contact.jid) });
    }

    /**
     * The boolean is stored as 1 or 0; getUnsynchedContacts selects every row whose value is not
     * 1.
     */
    public static void setSynchedWithServer(final String jid, final boolean synched) {
        final ContentValues values = new ContentValues();
        values.put(synchedWithServer.toString(), synched);

        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        dbw.update(table.toString(), values, rosterJid + "=?", new String[] { jid });
    }

    /**
     * Stamping the current time moves the jid behind every row with an older or NULL stamp in
     * getJidsToInspectForViability.
     */
    public static void updateLastChecked(final String jid) {
        final ContentValues values = new ContentValues();
        values.put(lastCheckedAgainstServer.toString(), System.currentTimeMillis());

        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        dbw.update(table.toString(), values, rosterJid + "=?", new String[] { jid });
    }


    /**
     * The parameter is matched against roster_jid, so it must be a bare jid despite its name.
     */
    public static void setOnline(final String phone, final boolean isOnline) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(online.toString(), isOnline);

        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        dbw.update(table.toString(), contentValues, rosterJid + "=?", new String[] { String.valueOf(phone) });
    }

    /**
     * Like setOnline, this changes only existing rows and creates none.
     */
    public static void setFavorite(final String phone, final boolean isFav) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(userFavorite.toString(), isFav);

        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        dbw.update(table.toString(), contentValues, rosterJid + "=?", new String[] { String.valueOf(phone) });
    }

    /**
     * Sets the blocked state of a jid, creating a roster entry if there is none.
     */
    public static void setBlocked(final String jid, final boolean blockedState) {
        // Returns early when AppUtils.isNotBlank rejects the jid, so no row is updated or
        // inserted.
        if(!AppUtils.isNotBlank(jid)) return;
        final ContentValues contentValues = new ContentValues();
        contentValues.put(blockUser.toString(), blockedState);

        new StringBuilder("blocking user in the friends table, jid=").append(jid).append(" blockedState=").append(blockedState);
        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        // The count of updated rows decides whether a new entry must be created.
        int success = dbw.update(table.toString(), contentValues, rosterJid + "=?", new String[] {jid});
        // When no row matched, a roster entry is created for the jid as a SOLRIVIA user.
        if (success == 0) {
            // Only blocked state, jid and user type are set; the rest keep the ContactSummary
            // defaults. insertPerson still checks the domain, so an invalid jid creates nothing.
            final ContactSummary newblockee = new ContactSummary();
            newblockee.blocked = blockedState;
            newblockee.jid = jid;
            newblockee.userType = UserType.SOLRIVIA;
            if (insertPerson(newblockee) >= 1)
                new StringBuilder("User ").append(jid).append(" blocked, created new rostertable entry for blocking.");
        }
    }
    /**
     * Writes the code directly rather than through userTypeToInt, with the same values 0, 1 and 2;
     * a jid with no row is not inserted.
     */
    public static void setSolriviaUserStatus(final String jid, final boolean isSolrivia, final boolean isOpenSolrivia) {
        final ContentValues values = new ContentValues();
        final int userTypeInt;
        // Open status takes precedence, so isOpenSolrivia with isSolrivia false still stores 2.
        if (isOpenSolrivia) userTypeInt = 2;
        else if (isSolrivia) userTypeInt = 1;
        else userTypeInt = 0;
        values.put(solriviaUser.toString(), userTypeInt);

        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        dbw.update(table.toString(), values, rosterJid + "=?", new String[] { jid });
        new StringBuilder("Updated SolriviaUser status in DB for jid=").append(jid).append(" value=").append(userTypeInt);
    }

    /**
     * A null jid gives INVALID. A missing row gives SOLRIVIA if a vcard is stored and INVALID
     * otherwise. A row whose solrivia_user is NULL reads as 0, which is NONJONGLA.
     */
    public static UserType getUserType(Jid jid) {
        final UserType result;
        if (jid == null) {
            result = UserType.INVALID;
        } else {
            // -1 survives only when no row exists and no vcard is stored, and userTypeOf then maps
            // it to INVALID.
            int userTypeNumber = -1;
            Cursor cursor = null;

            try {
                cursor = DatabaseHelper.getWrapper().queryDistinct(
                        table.toString(), userTypeColumns,
                        rosterJid + " = ?",
                        new String[] { jid.toString() }, null, null, null);
                new StringBuilder("getUserType jid=").append(jid).append(" query done");
                if (cursor.getCount() > 0) {
                    new StringBuilder("getUserType jid=").append(jid).append(" count>0");
                    cursor.moveToFirst();
                    userTypeNumber = getIntByColumnOr(cursor, solriviaUser, 0);
                    new StringBuilder("getUserType jid=").append(jid).append(" result=").append(userTypeNumber);
                    closeCursor(cursor);
                } else {
                    closeCursor(cursor);

                    // not in the roster: a stored vcard marks a solrivia user
                    if (VcardTable.hasVcard(jid.toString())) {
                        new StringBuilder("getUserType: jid=").append(jid).append(" vcard found");
                        // The early return still passes through the finally block, which closes
                        // the cursor again.
                        return UserType.SOLRIVIA;
                    }
                }
                new StringBuilder("getUserType: jid=").append(jid).append(" result=").append(userTypeNumber);
            } finally {
                closeCursor(cursor);
            }
            result = userTypeOf(userTypeNumber);
        }
        return result;
    }

    /**
     * Codes 0, 1 and 2 match userTypeToInt and setSolriviaUserStatus. Any other value, including the
     * -1 used by getUserType, becomes INVALID.
     */
    private static UserType userTypeOf(final int index) {
        final UserType result;
        switch (index) {
        case 0: result = UserType.NONJONGLA; break;
        case 1: result = UserType.SOLRIVIA; break;
        case 2: result = UserType.OPENJONGLA; break;
        default: result = UserType.INVALID;
        }
        return result;
    }

    /**
     * NONJONGLA, INVALID and null all give 0, so a contact saved as INVALID reads back as
     * NONJONGLA.
     */
    private static int userTypeToInt(final UserType userType) {
        int result = 0;
        if (userType != null) {
            switch (userType) {
                case OPENJONGLA:
                    result = 2;
                    break;
                case SOLRIVIA:
                    result = 1;
                    break;
            }
        }
        return result;
    }

    /**
     * The two columns isValidFriend needs to decide whether a profile is shown.
     */
    private final static String[] subscriptionColumns = Column.toStrings(subscriptionStatus, blockUser);

    /**
     * Same as getAllFriendsAndGroups with onlyFriends set to true.
     */
    public static List<ContactRec> getFriendsAndGroups(final String... jid) {
        return getAllFriendsAndGroups(true, jid);
    }

    /**
     * Runs two queries and joins the results: roster rows left-joined with vcards, then group jids
     * from MucMemberTable left-joined with vcards. Every record goes through
     * UserProfileHelper.isOwnContact, and if that throws JidNotSetException the whole result is
     * dropped and an empty list returned.
     */
    public static List<ContactRec> getAllFriendsAndGroups(final boolean onlyFriends, String... jid) {
        if (jid == null || jid.length == 0)
            jid = null; // Nullify zero jid arrays to avoid being treated as a strict synch
        Cursor cursor = null;
        final List<ContactRec> result = new ArrayList<ContactRec>();

        try {
            // With onlyFriends, rows with block_user other than 0 are excluded; the jid clause
            // from SqlClause.build is appended after it and the jid array is passed as the
            // selection arguments.
            String blockedFilter = (onlyFriends) ? (App.isOpenSolriviaActive() ? blockUser + "= 0 " : blockUser + " = 0") : "";
            final String selection = blockedFilter + SqlClause.build(rosterJid.toString(), onlyFriends, jid);
            // The left join keeps roster rows that have no vcard; their vcard columns come back
            // NULL and the defaults below apply.
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table + " LEFT JOIN " + VcardTable.table + " ON " + rosterJid + " = " + VcardTable.jid, friendColumns, selection,
                    jid, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Positions are looked up once before the loop; they follow the friendColumns
                // projection, so a column dropped from it would yield -1 here.
                final int userNamePosition = cursor.getColumnIndex(username.toString());
                final int rosterNumberPosition = cursor.getColumnIndex(rosterJid.toString());
                final int onlinePosition = cursor.getColumnIndex(online.toString());
                final int favPosition = cursor.getColumnIndex(userFavorite.toString());
                final int vc_nickNamePosition = cursor.getColumnIndex(VcardTable.nick.toString());
                final int teiboStatusPosition = cursor.getColumnIndex(subscriptionStatus.toString());
                final int teiboUserPosition = cursor.getColumnIndex(solriviaUser.toString());
                final int avatarPosition = cursor.getColumnIndex(VcardTable.vard.toString());
                final int blockedPosition = cursor.getColumnIndex(blockUser.toString());
                final int inPhonebookPosition =cursor.getColumnIndex(inPhonebook.toString());

                while (!cursor.isAfterLast()) {
                    final ContactRec contactRec = new ContactRec();
                    contactRec.jid = getStringAt(cursor, rosterNumberPosition);
                    contactRec.username = getStringAtOr(cursor, userNamePosition, "");
                    contactRec.online = AppUtils.isNonZero(getIntAtOr(cursor, onlinePosition, 0));
                    contactRec.favourite = AppUtils.isNonZero(getIntAtOr(cursor, favPosition, 0));
                    contactRec.nickName = getStringAtOr(cursor, vc_nickNamePosition, "");
                    // A NULL status reads as the NON code before fromCode converts it.
                    contactRec.subscriptionStatus = ContactRec.SubscriptionStatus.fromCode(getIntAtOr(cursor, teiboStatusPosition, ContactRec.SubscriptionStatus.NON.code));
                    contactRec.userType = userTypeOf(getIntAtOr(cursor, teiboUserPosition, 0));
                    // hidden is read from VcardTable.vard as an integer, with NULL treated as 0.
                    contactRec.hidden = AppUtils.isNonZero(getIntAtOr(cursor, avatarPosition, 0));
                    contactRec.blocked = AppUtils.isNonZero(getIntAtOr(cursor, blockedPosition, 0));
                    contactRec.inPhonebook = AppUtils.isNonZero(getIntAtOr(cursor, inPhonebookPosition, 0));
                    new StringBuilder("friend found: ").append(contactRec.toString());
                    try {
                        // The user's own entry is never returned.
                        if (!UserProfileHelper.isOwnContact(contactRec))
                            result.add(contactRec);
                    } catch (final UserRec.JidNotSetException e) {
                        closeCursor(cursor);
                        return new ArrayList<ContactRec>();
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }

        // Group jids use the same jid filter but with onlyFriends false, and grouping by group jid
        // returns each group once however many member rows it has.
        Cursor groupCursor = null;
        try {
            groupCursor = DatabaseHelper.getWrapper().queryDistinct(
                    MucMemberTable.table + " LEFT JOIN " + VcardTable.table + " ON " + MucMemberTable.groupJidColumn + " = " + VcardTable.jid,
                    Column.toStrings(MucMemberTable.groupJidColumn, VcardTable.nick),
                    SqlClause.build(MucMemberTable.groupJidColumn.toString(), false, jid), jid, MucMemberTable.groupJidColumn.toString(), null, null);

            if (groupCursor.getCount() > 0) {
                groupCursor.moveToFirst();
                final int nickNamePosition = groupCursor.getColumnIndex(VcardTable.nick.toString());
                final int groupJidPosition = groupCursor.getColumnIndex(MucMemberTable.groupJidColumn.toString());

                while (!groupCursor.isAfterLast()) {
                    final ContactRec contactRec = new ContactRec();
                    // A group record gets only its jid and vcard nick; all other fields keep
                    // ContactRec defaults.
                    contactRec.jid = getStringAt(groupCursor, groupJidPosition);
                    contactRec.username = getStringAtOr(groupCursor, nickNamePosition, "");
                    try {
                        if(!UserProfileHelper.isOwnContact(contactRec))
                            result.add(contactRec);
                    } catch (final UserRec.JidNotSetException e) {
                        closeCursor(cursor);
                        return new ArrayList<ContactRec>();
                    }
                    groupCursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(groupCursor);
        }

        new StringBuilder("getAllFriendsAndGroups: found ").append(result.size()).append(" friends");
        // Runs after both passes, so it covers contacts and groups together.
        logFriends(result);
        return result;
    }

    /**
     * Every contact returned by getFriends is passed, in order, to MucMemberTable's
     * enqueueContact.
     */
    public static void addFriendsToContacts() {
        final List<ContactRec> friends = getFriends();

        final MucMemberTable mucTable = MucMemberTable.getInstance();

        for (final ContactRec contact : friends) {
            mucTable.enqueueContact(contact);
        }
    }

    /**
     * Unlike getAllFriendsAndGroups, this takes no jid filter, returns no groups, and leaves
     * userType and blocked unset on each record.
     */
    public static List<ContactRec> getFriends() {
        final List<ContactRec> result = new ArrayList<ContactRec>();
        Cursor cursor = null;

        try {
            // Only SOLRIVIA users (code 1) are included; OPENJONGLA (2) is not. The quoted '1' and
            // '0' compare as numbers because these are INTEGER columns.
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table + " LEFT JOIN " + VcardTable.table + " ON " + rosterJid + " = " + VcardTable.jid, friendColumns,
                    solriviaUser + "= '1' AND " + blockUser + "= '0'", null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int userNamePosition = cursor.getColumnIndex(username.toString());
                final int rosterNumberPosition = cursor.getColumnIndex(rosterJid.toString());
                final int onlinePosition = cursor.getColumnIndex(online.toString());
                final int favPosition = cursor.getColumnIndex(userFavorite.toString());
                final int vc_nickNamePosition = cursor.getColumnIndex(VcardTable.nick.toString());
                final int teiboStatusPosition = cursor.getColumnIndex(subscriptionStatus.toString());
                final int avatarPosition = cursor.getColumnIndex(VcardTable.vard.toString());
                final int inPhonebookPosition =cursor.getColumnIndex(inPhonebook.toString());

                while (!cursor.isAfterLast()) {
                    final ContactRec contactRec = new ContactRec();
                    contactRec.jid = getStringAt(cursor, rosterNumberPosition);
                    contactRec.username = getStringAtOr(cursor, userNamePosition, "");
                    contactRec.online = AppUtils.isNonZero(getIntAtOr(cursor, onlinePosition, 0));
                    contactRec.favourite = AppUtils.isNonZero(getIntAtOr(cursor, favPosition, 0));
                    contactRec.nickName = getStringAtOr(cursor, vc_nickNamePosition, "");
                    contactRec.subscriptionStatus = ContactRec.SubscriptionStatus.fromCode(getIntAtOr(cursor, teiboStatusPosition, ContactRec.SubscriptionStatus.NON.code));
                    contactRec.hidden = AppUtils.isNonZero(getIntAtOr(cursor, avatarPosition, 0));
                    contactRec.inPhonebook = AppUtils.isNonZero(getIntAtOr(cursor, inPhonebookPosition, 0));

                    try {
                        // Account jids and the user's own contact are both skipped; a missing own
                        // jid discards the whole list.
                        if (!AccountJid.isAccountJid(contactRec.jid)  && !UserProfileHelper.isOwnContact(contactRec))
                            result.add(contactRec);
                    } catch (final UserRec.JidNotSetException e) {
                        closeCursor(cursor);
                        return new ArrayList<ContactRec>();
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }

        new StringBuilder("getFriends: found ").append(result.size()).append(" friends");
        return result;
    }

    public static List<String> getJidsToInspectForViability() {
        final List<String> result = new ArrayList<String>();
        Cursor cursor = null;

        try {
            // SQLite sorts NULL before any number in ascending order. Rows never checked therefore
            // come first, and updateLastChecked moves a jid to the back of the queue. At most 10
            // SOLRIVIA jids are returned.
            final String sortOrder = lastCheckedAgainstServer + " ASC";
            // The limit is passed as text because the query takes it as a string.
            final String limit = String.format(Locale.US, "%d", 10);
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table.toString(),
                    new String[]{rosterJid.toString()},
                    solriviaUser + "= ?",
                    new String[]{"1"}, null, sortOrder, limit
            );

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int jidIndex = cursor.getColumnIndex(rosterJid.toString());

                while (!cursor.isAfterLast()) {
                    final String toCheck = getStringAt(cursor, jidIndex);
                    // Empty jids are skipped, so fewer than 10 may be returned even when 10 rows
                    // match.
                    if (AppUtils.isNotEmpty(toCheck))
                        result.add(toCheck);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }

        new StringBuilder("getJidsToInspectForViability: found ").append(result.size()).append(" to inspect");
        return result;
    }

    /**
     * Collects the contacts that are not marked as synched with the server.
     */
    public static List<ContactRec> getUnsynchedContacts() {
        final List<ContactRec> result = new ArrayList<ContactRec>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getWrapper().query(
                    table.toString(),
                    Column.toStrings(rosterJid, username),
                    synchedWithServer + " IS NOT ?",
                    new String[]{"1"}, null, null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int jidIndex = cursor.getColumnIndex(rosterJid.toString());
                final int usernameIndex = cursor.getColumnIndex(username.toString());
                while (!cursor.isAfterLast()) {
                    final ContactRec contact = new ContactRec();
                    contact.jid = getStringAt(cursor, jidIndex);
                    contact.username = getStringAt(cursor, usernameIndex);
                    result.add(contact);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }
        return result;
    }

    // collects a list of contacts that are in the phonebook
    public static List<ContactRec> getPhonebookContacts() {
        final List<ContactRec> result = new ArrayList<ContactRec>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getWrapper().query(
                    table.toString(),
                    Column.toStrings(rosterJid, username),
                    inPhonebook + " IS NOT ?",
                    new String[]{"0"}, null, null
            );
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int jidIndex = cursor.getColumnIndex(rosterJid.toString());
                final int usernameIndex = cursor.getColumnIndex(username.toString());
                while (!cursor.isAfterLast()) {
                    final ContactRec contact = new ContactRec();
                    contact.jid = getStringAt(cursor, jidIndex);
                    contact.username = getStringAt(cursor, usernameIndex);
                    result.add(contact);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns whether or not the friend exists and is valid.
     */
    public static boolean isValidFriend(final String jid) {
        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table.toString(),
                    subscriptionColumns,
                    rosterJid + "=?",
                    new String[] { String.valueOf(jid) }, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final boolean blocked = getIntAtOr(cursor, cursor.getColumnIndex(blockUser.toString()), 0) == 1;
                final int teibostatus = getIntAtOr(cursor, cursor.getColumnIndex(subscriptionStatus.toString()), ContactRec.SubscriptionStatus.NON.code);
                ChatRec chat = new ChatRec();
                chat.subscriptionStatus = ContactRec.SubscriptionStatus.fromCode(teibostatus);
                chat.isArchived = blocked;
                closeCursor(cursor);
                return UserProfileHelper.shouldShowProfile(chat);
            } else {
                // If not found in roster, assume valid
                return true;
            }
        }
        finally {
            closeCursor(cursor);
        }
    }

    /**
     * Also false for account jids, because getPerson returns null for them.
     */
    public static boolean contactExists(String jid) {
        return getPerson(jid) != null;
    }

    /**
     * Returns null when no row matches or the jid is an account jid; the query is limited to one
     * row, so the loop runs at most once. Roster fields come from this table and profile fields
     * from the joined vcard, which may be NULL.
     */
    public static ContactSummary getPerson(final String jid) {
        ContactSummary contact = null;
        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table + " LEFT JOIN " + VcardTable.table + " ON " + rosterJid + " = " + VcardTable.jid, contactColumns,
                    rosterJid + " = ?", new String[] { String.valueOf(jid) }, null, null, "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int userNamePosition = cursor.getColumnIndex(username.toString());
                final int rosterNumberPosition = cursor.getColumnIndex(rosterJid.toString());
                final int teiboStatusPosition = cursor.getColumnIndex(subscriptionStatus.toString());
                final int vcardNickNamePosition = cursor.getColumnIndex(VcardTable.nick.toString());
                final int countryPosition = cursor.getColumnIndex(VcardTable.country.toString());
                final int dobPosition = cursor.getColumnIndex(VcardTable.dob.toString());
                final int blockedPosition = cursor.getColumnIndex(blockUser.toString());
                final int favouritePosition = cursor.getColumnIndex(userFavorite.toString());
                final int genderPosition = cursor.getColumnIndex(VcardTable.gender.toString());
                final int onlinePosition = cursor.getColumnIndex(online.toString());
                final int ageRevealPosition = cursor.getColumnIndex(VcardTable.ageReveal.toString());
                final int bioPosition = cursor.getColumnIndex(VcardTable.bio.toString());
                final int profileNamePosition = cursor.getColumnIndex(VcardTable.profileName.toString());
                final int timeStampPosition = cursor.getColumnIndex(VcardTable.muteTimestamp.toString());
                final int muteHoursPosition = cursor.getColumnIndex(VcardTable.muteHours.toString());
                final int themeColorPosition = cursor.getColumnIndex(VcardTable.themeColor.toString());
                final int jongaUserPosition = cursor.getColumnIndex(solriviaUser.toString());
                final int inPhonebookPosition = cursor.getColumnIndex(inPhonebook.toString());

                while (!cursor.isAfterLast()) {
                    contact = new ContactSummary();
                    contact.jid = getStringAt(cursor, rosterNumberPosition);
                    if(AccountJid.isAccountJid(contact.jid))
                        return null;
                    contact.username = getStringAtOr(cursor, userNamePosition, "");
                    contact.nickName = getStringAtOr(cursor, vcardNickNamePosition, "");
                    contact.subscriptionStatus = ContactRec.SubscriptionStatus.fromCode(getIntAtOr(cursor, teiboStatusPosition, ContactRec.SubscriptionStatus.NON.code));
                    contact.country = getStringAt(cursor, countryPosition);
                    contact.dob = getStringAt(cursor, dobPosition);
                    contact.gender = getStringAt(cursor, genderPosition);
                    contact.blocked = AppUtils.isNonZero(getIntAtOr(cursor, blockedPosition, 0));
                    contact.favourite = AppUtils.isNonZero(getIntAtOr(cursor, favouritePosition, 0));
                    contact.online = AppUtils.isNonZero(getIntAtOr(cursor, onlinePosition, 0));
                    contact.userType = userTypeOf(getIntAtOr(cursor, jongaUserPosition, 0));
                    contact.ageReveal = AppUtils.isNonZero(getIntAtOr(cursor, ageRevealPosition, 0));
                    contact.bio = getStringAt(cursor, bioPosition);
                    contact.profileName = getStringAtOr(cursor, profileNamePosition, "");
                    final String timeStampString = getStringAt(cursor, timeStampPosition);
                    // An empty or NULL timestamp leaves muteTimeStamp null; any other value is
                    // parsed as a long.
                    contact.muteTimeStamp = AppUtils.isNotEmpty(timeStampString) ? Long.parseLong(timeStampString) : null;
                    // A NULL mute_hours is read as 1 before MuteDuration.fromMillis.
                    contact.timeOffset = MuteDuration.fromMillis(getIntAtOr(cursor, muteHoursPosition, 1));
                    contact.themeColor = getStringAt(cursor, themeColorPosition);
                    contact.inPhonebook = AppUtils.isNonZero(getIntAtOr(cursor, inPhonebookPosition, 0));

                    // For example, username "ann", nick "Ann" and profile name "Ann Lee" give the
                    // username "Ann Lee"; a username that differs from the nick is kept.
                    if (contact.username.equalsIgnoreCase(contact.nickName) && AppUtils.isNotEmpty(contact.profileName))
                        contact.username = contact.profileName;

                    contact.toString();
                    cursor.moveToNext();
                }
            }
        }
        finally {
            closeCursor(cursor);
        }

        return contact;
    }

    /**
     * False when the jid has no row; a NULL favourite also reads as false.
     */
    public static boolean isFavorite(final Jid jid) {
        Cursor cursor = null;
        final boolean result;

        try {
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table.toString(),
                    new String[]{userFavorite.toString()},
                    rosterJid + "=?",
                    new String[]{jid.toString()}, null, null, "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int favouritePosition = cursor.getColumnIndex(userFavorite.toString());
                result = AppUtils.isNonZero(getIntAtOr(cursor, favouritePosition, 0));
            } else {
                result = false;
            }
        }
        finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Any nonzero block_user counts as blocked here, while isValidFriend treats only exactly 1 as
     * blocked.
     */
    public static boolean isBlockedJid(final Jid jid) {
        Cursor cursor = null;
        final boolean result;

        try {
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table.toString(),
                    new String[]{blockUser.toString()},
                    rosterJid + "=?",
                    new String[]{jid.toString()}, null, null, "1");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int isBlockedPosition = cursor.getColumnIndex(blockUser.toString());
                result = AppUtils.isNonZero(getIntAtOr(cursor, isBlockedPosition, 0));
            } else {
                result = false;
            }
        }
        finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns null when no row matches. Returns an empty list when every row is filtered out or
     * the own jid is not set. Only SOLRIVIA users (code 1) are listed, sorted by username without
     * regard to case.
     */
    public static List<ContactRec> getBlockedContacts() {
        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getWrapper().queryDistinct(
                    table + " LEFT JOIN " + VcardTable.table + " ON " + rosterJid + " = " + VcardTable.jid, groupColumns,
                    solriviaUser + "= '1' AND " + blockUser + "= '1'", null, null,
                    username + " COLLATE NOCASE ASC", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int userNamePosition = cursor.getColumnIndex(username.toString());
                final int rosterNumberPosition = cursor.getColumnIndex(rosterJid.toString());
                final int vc_nickNamePosition = cursor.getColumnIndex(VcardTable.nick.toString());
                final int blockedPosition = cursor.getColumnIndex(blockUser.toString());

                final List<ContactRec> result = new ArrayList<ContactRec>();
                while (!cursor.isAfterLast()) {
                    final ContactRec contactRec = new ContactRec();
                    contactRec.jid = getStringAt(cursor, rosterNumberPosition);
                    contactRec.username = getStringAtOr(cursor, userNamePosition, "");
                    contactRec.nickName = getStringAtOr(cursor, vc_nickNamePosition, "");
                    contactRec.blocked = AppUtils.isNonZero(getIntAtOr(cursor, blockedPosition, 0));
                    try {
                        // Own contact and account jids are skipped, so the list can be empty even
                        // when rows matched.
                        if (!UserProfileHelper.isOwnContact(contactRec) && !AccountJid.isAccountJid(contactRec.jid))
                            result.add(contactRec);
                    } catch (final UserRec.JidNotSetException e) {
                        closeCursor(cursor);
                        return new ArrayList<ContactRec>();
                    }
                    cursor.moveToNext();
                }
                return result;
            }
        }
        finally {
            closeCursor(cursor);
        }
        return null;
    }
    /**
     * Counts every row with code 1, blocked ones included, directly on the wrapper's underlying
     * database.
     */
    public static long countSolriviaUsers() {
        final SerializedDatabase dbw = DatabaseHelper.getWrapper();
        return DatabaseUtils.queryNumEntries(dbw.database, table.toString(),
                solriviaUser + "=?", new String[] { Integer.toString(1) });
    }

    /**
     * Returns null for a null jid without querying, for a missing row, and for a row whose
     * username is NULL.
     */
    public static String getUserName(final String jid) {
        String result = null;
        Cursor cursor = null;

        try {
            if (jid != null) {
                cursor = DatabaseHelper.getWrapper().queryDistinct(
                        table.toString(),
                        Column.toStrings(rosterJid, username),
                        rosterJid + "=?",
                        new String[]{jid},
                        null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = getStringByColumnOr(cursor, username, null);
                    new StringBuilder("getUserName of jid=").append(jid).append(" result=").append(result);
                }
            }
        }
        finally {
            closeCursor(cursor);
        }

        return result;
    }


    /**
     * Shared projection for getAllFriendsAndGroups and getFriends; both look up their positions by
     * name, so a column added here must also be read there to have any effect.
     */
    private final static String[] friendColumns = Column.toStrings(
            username,
            rosterJid,
            online,
            userFavorite,
            solriviaUser,
            VcardTable.nick,
            subscriptionStatus,
            VcardTable.vard,
            blockUser,
            inPhonebook);
    /**
     * Projection for getPerson, joining roster flags with the vcard profile fields.
     */
    private final static String[] contactColumns = Column.toStrings(
            rosterJid,
            username,
            VcardTable.nick,
            subscriptionStatus,
            VcardTable.country,
            VcardTable.dob,
            VcardTable.gender,
            blockUser,
            userFavorite,
            online,
            VcardTable.ageReveal,
            VcardTable.bio,
            VcardTable.profileName,
            VcardTable.muteTimestamp,
            VcardTable.muteHours,
            VcardTable.themeColor,
            solriviaUser,
            inPhonebook);

    /**
     * Used only by getBlockedContacts.
     */
    private final static String[] groupColumns = Column.toStrings(
            rosterJid,
            username,
            VcardTable.nick,
            blockUser
    );
    /**
     * Single-column projection used by getUserType.
     */
    private final static String[] userTypeColumns = Column.toStrings(solriviaUser);

    /**
     * Numbers records from 1 through the pre-increment and describes each one by display name, jid
     * user part, jid and user type, writing "null" when the type is unset.
     */
    private static void logFriends(final List<ContactRec> friends) {
        int index = 0;
        for (final ContactRec contactRec : friends) {
            new StringBuilder("Record #").append(++index).append(": name=").append(contactRec.getDisplayName()).append(" phone=").append(contactRec.getJidUser())
                    .append(" jid=").append(contactRec.jid)
                    .append(" userType=").append(contactRec.userType == null ? "null" : contactRec.userType.name());
        }
    }


}
