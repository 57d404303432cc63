/*
 * Keeps one row of profile data per stored address in vcard_table_2 and gives static helpers that
 * read and write it through the shared DatabaseHelper wrapper. Static initializers register each
 * Column in the Table, and they must finish before createTable or upgradeTable build SQL from it.
 * Writers turn a UserVcard or UserImageInfo into ContentValues and match rows on user_jid.
 * insertVcard and updateVcard share fillValues for this. Readers query the same column, map the
 * first row back, and return null when nothing matches. upgradeTable moves the older vcard_table
 * into the new table, keeping only rows that pass featureFilter, then drops it.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserImageInfo;
import app.chat.model.UserVcard;
import app.profile.Jid;

import sql.Column;
import sql.Table;

import ce.ColumnUtils;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.MuteManager;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Final, with a private constructor, so getInstance is the only way to get the TableSchema object;
 * every data operation is static and does not need it.
 */
public final class VcardTable
        extends TableSchema
{

    /**
     * The lookup key for every query, update and delete below. insertVcard and updateVcard store
     * the bare address, so callers of the other methods must pass that same bare form to reach the
     * row.
     */
    public static final Column jid = new Column("user_jid", Column.ColumnType.TEXT);

    static
    {
        // Flags the key column as unique for the schema that table.toSql builds.
        jid.unique = true;
    }

    // Rows kept when migrating from the legacy table
    private static final String featureFilter = "user_feature IS NOT NULL OR (" + jid + " LIKE '%official%' OR " + jid +
                                                " LIKE '%groupchat%')";

    /**
     * Left out of the columns array, so columnList and getColumns omit it. legacySchemaSql adds it
     * back in front, and the migration copies it as argument %4.
     */
    private static final Column feature = new Column("user_feature", Column.ColumnType.TEXT);

    static
    {
        // Sets this column's index to featureFilter, the same expression the migration copy uses
        // to filter legacy rows.
        feature.index = featureFilter;
    }

    /**
     * Several columns hold vcard fields other than their names suggest: for example dob holds
     * vcard.region and gender holds vcard.city. fillValues and the readers define the real
     * mapping, so change both sides together.
     */
    static final Column nick = new Column("user_nick", Column.ColumnType.TEXT);
    public static final Column profileName = new Column("profile_name", Column.ColumnType.TEXT);
    /**
     * Filled from vcard.online. getVcard and getVcardBasic turn it back into a boolean, treating
     * any non-zero value as true and using 0 as the fallback.
     */
    public static final Column vard = new Column("is_vard", Column.ColumnType.INTEGER);
    /**
     * Filled from vcard.away; clearTempVard deletes every row where it equals 1.
     */
    private static final Column tempVard = new Column("is_temp_vard", Column.ColumnType.INTEGER);
    static final Column ageReveal = new Column("age_reveal", Column.ColumnType.INTEGER);
    public static final Column age = new Column("age", Column.ColumnType.INTEGER);
    static final Column country = new Column("user_country", Column.ColumnType.TEXT);
    static final Column gender = new Column("user_gender", Column.ColumnType.TEXT);
    static final Column bio = new Column("bio", Column.ColumnType.TEXT);
    static final Column themeColor = new Column("theme_colorcode", Column.ColumnType.TEXT);
    private static final Column modifiedDate = new Column("modified_date", Column.ColumnType.TEXT);
    private static final Column avatar = new Column("user_avatar", Column.ColumnType.TEXT);
    /**
     * Shared by avatar and cover data: updateAvatarInfo, updateCoverInfo, putGroupBucket and
     * fillValues (through email) all write this one column, so the last write wins for both
     * images.
     */
    private static final Column bucketName = new Column("bucket_name", Column.ColumnType.TEXT);
    private static final Column avatarFilename = new Column("avatar_filename", Column.ColumnType.TEXT);
    private static final Column coverFilename = new Column("cover_filename", Column.ColumnType.TEXT);
    private static final Column bigAvatarFilename = new Column("big_avatar_filename", Column.ColumnType.TEXT);
    private static final Column bigAvatarSize = new Column("big_avatar_size", Column.ColumnType.TEXT);
    private static final Column avatarDigest = new Column("avatar_digest", Column.ColumnType.TEXT);
    private static final Column bigCoverFilename = new Column("big_cover_filename", Column.ColumnType.TEXT);
    private static final Column bigCoverSize = new Column("big_cover_size", Column.ColumnType.TEXT);
    private static final Column coverDigest = new Column("cover_digest", Column.ColumnType.TEXT);
    static final Column dob = new Column("user_dob", Column.ColumnType.TEXT);
    private static final Column avatarLink = new Column("avatarlink", Column.ColumnType.TEXT);
    private static final Column avatarThumbLink = new Column("avatarthumblink", Column.ColumnType.TEXT);
    private static final Column coverLink = new Column("coverlink", Column.ColumnType.TEXT);
    private static final Column coverThumbLink = new Column("coverthumblink", Column.ColumnType.TEXT);

    /* MUTE */

    static final Column muteTimestamp = new Column("mute_timestamp", Column.ColumnType.TEXT);

    /**
     * Despite its name, it holds a duration in milliseconds from MuteDuration.getDurationMillis.
     * It is declared INTEGER here, but the upgrade path added it to the legacy table as REAL.
     */
    static final Column muteHours = new Column("mute_nhours", Column.ColumnType.INTEGER);

    /* Tables */

    public static final Table legacyTable = new Table("vcard_table");

    /**
     * The current table. The 30 columns registered below, user_feature included, make up its
     * schema.
     */
    public static final Table table = new Table("vcard_table_2");

    static
    {
        // Registration order sets the column order of the CREATE TABLE statement. Inserts name
        // columns through ContentValues and the migration lists them explicitly, so neither relies
        // on this order.
        table.add(jid);
        table.add(nick);
        table.add(feature);
        table.add(avatar);
        table.add(country);
        table.add(gender);
        table.add(dob);
        table.add(modifiedDate);
        table.add(muteTimestamp);
        table.add(muteHours);
        table.add(bucketName);
        table.add(bigAvatarFilename);
        table.add(bigAvatarSize);
        table.add(avatarDigest);
        table.add(bigCoverFilename);
        table.add(bigCoverSize);
        table.add(coverDigest);
        table.add(profileName);
        table.add(bio);
        table.add(avatarFilename);
        table.add(coverFilename);
        table.add(themeColor);
        table.add(ageReveal);
        table.add(age);
        table.add(vard);
        table.add(tempVard);
        table.add(avatarLink);
        table.add(avatarThumbLink);
        table.add(coverLink);
        table.add(coverThumbLink);
    }

    /**
     * The 29 columns other than user_feature. legacySchemaSql writes them in this order and
     * columnList joins them in this order. getColumns hands out this same array, so it must not be
     * changed by callers.
     */
    private static final Column[] columns = new Column[]{
            jid,
            nick,
            avatar,
            country,
            gender,
            dob,
            modifiedDate,
            muteTimestamp,
            muteHours,
            bucketName,
            bigAvatarFilename,
            bigAvatarSize,
            avatarDigest,
            bigCoverFilename,
            bigCoverSize,
            coverDigest,
            profileName,
            bio,
            avatarFilename,
            coverFilename,
            themeColor,
            ageReveal,
            age,
            vard,
            tempVard,
            avatarLink,
            avatarThumbLink,
            coverLink,
            coverThumbLink
    };

    public static String columnList()
    {
        // Joins the columns array through ColumnUtils; user_feature is not part of the result.
        return ColumnUtils.joinColumns(columns);
    }

    private static VcardTable instance;

    /**
     * synchronized so two threads calling at once cannot each create an instance. The object holds
     * no state and only answers the TableSchema queries.
     */
    public static synchronized VcardTable getInstance()
    {
        if (instance == null)
        {
            instance = new VcardTable();
        }
        return instance;
    }

    private VcardTable()
    {
    }

    /**
     * Reports user_jid as the key, so shared TableSchema code addresses rows the same way the
     * static methods here do.
     */
    @Override
    public final Column getKeyColumn()
    {
        return jid;
    }

    @Override
    public final String getTableName()
    {
        // The Table's string form is what every statement in this class concatenates as the table
        // name.
        return table.toString();
    }

    @Override
    public final Table getTable()
    {
        return table;
    }

    @Override
    public final Column[] getColumns()
    {
        return columns;
    }

    // Database creation SQL statement
    static void createTable(SQLiteDatabase database)
    {
        // Creates the table from its registered columns first, then runs each index statement,
        // because an index can only be built on an existing table.
        database.execSQL(table.toSql());
        for (String index : table.toIndexSql()) database.execSQL(index);
    }

    static void dropTable()
    {
        // IF EXISTS keeps this from failing when the table is already gone. It runs through
        // the shared wrapper, not a passed-in database.
        DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * Builds a CREATE TABLE for the legacy name with user_feature first, then every entry of the
     * columns array, comma-separated and closed with ");".
     */
    private static String legacySchemaSql()
    {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(legacyTable).append(" (").append(feature);
        for (Column column : columns) sb.append(", ").append(column);
        return sb.append(");").toString();
    }

    /**
     * Only oldVersion selects the steps. The blocks are independent ifs, so an old version runs
     * every block whose range covers it. From 270, the link-column block, the mute block and the
     * copy all run in that order. From 290, only the mute block and the copy run. From 297, only
     * the copy runs. From 298 on, nothing runs.
     */
    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 263)
        {
            // Below 263, the legacy table is dropped and rebuilt empty from legacySchemaSql, so
            // the later copy finds no rows and all old data is discarded.
            db.execSQL("DROP TABLE " + legacyTable + ";");
            db.execSQL(legacySchemaSql());
            new StringBuilder("Upgrading database from version ").append(oldVersion).append(" to ")
                    .append(newVersion).append(", which will destroy all old data");
        }

        // Versions 263 to 286 lack the four link columns. Versions below 263 already get them from
        // legacySchemaSql, so they skip this block.
        if (oldVersion >= 263 && oldVersion < 287)
        {
            db.execSQL("ALTER TABLE " + legacyTable + " ADD COLUMN " + avatarLink + " TEXT");
            db.execSQL("ALTER TABLE " + legacyTable + " ADD COLUMN " + avatarThumbLink + " TEXT");
            db.execSQL("ALTER TABLE " + legacyTable + " ADD COLUMN " + coverLink + " TEXT");
            db.execSQL("ALTER TABLE " + legacyTable + " ADD COLUMN " + coverThumbLink + " TEXT");
        }

        if (oldVersion >= 263 && oldVersion < 296)
        {
            // Clears every mute timestamp before adding the duration column, so getMuteEntry
            // returns null for each migrated row until updateMute sets it again.
            db.execSQL("UPDATE " + legacyTable + " SET " + muteTimestamp + "=NULL;");
            db.execSQL("ALTER TABLE " + legacyTable + " ADD COLUMN " + muteHours + " REAL");
        }

        if (oldVersion < 298)
        {
            // The new table and its indexes must exist before the INSERT ... SELECT below can fill
            // it.
            createTable(db);

            // Each %N$s index is an argument position below: %1 is the new table, %2 to %31 are
            // the 30 columns named identically in the INSERT and SELECT lists, %32 is the legacy
            // table and %33 is featureFilter. Adding a column means extending both lists and the
            // arguments, which shifts %32 and %33. %4 is user_feature, and a legacy row is copied
            // only if it matches featureFilter.
            String sql = "INSERT INTO %1$s(%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,"
                         + "%16$s,%17$s,%18$s,%19$s,%20$s,%21$s,%22$s,%23$s,%24$s,%25$s,%26$s,%27$s,%28$s,%29$s,%30$s,"
                         + "%31$s)"
                         + " SELECT %2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,"
                         + "%16$s,%17$s,%18$s,%19$s,%20$s,%21$s,%22$s,%23$s,%24$s,%25$s,%26$s,%27$s,%28$s,%29$s,%30$s,"
                         + "%31$s"
                         + " FROM %32$s"
                         + " WHERE (%33$s);";
            // String.format only fills in identifiers here; no row values pass through it. The
            // SELECT list repeats the INSERT list's indexes, so each legacy column lands in the
            // new column of the same name. featureFilter runs against the legacy table. Example: a
            // legacy row whose jid contains groupchat is copied even with a NULL user_feature,
            // while a row with NULL user_feature and neither word in its jid is left behind.
            db.execSQL(
                    String.format(sql,
                                  table,
                                  jid,
                                  nick,
                                  feature,
                                  avatar,
                                  country,
                                  gender,
                                  dob,
                                  modifiedDate,
                                  muteTimestamp,
                                  muteHours,
                                  bucketName,
                                  bigAvatarFilename,
                                  bigAvatarSize,
                                  avatarDigest,
                                  bigCoverFilename,
                                  bigCoverSize,
                                  coverDigest,
                                  profileName,
                                  bio,
                                  avatarFilename,
                                  coverFilename,
                                  themeColor,
                                  ageReveal,
                                  age,
                                  vard,
                                  tempVard,
                                  avatarLink,
                                  avatarThumbLink,
                                  coverLink,
                                  coverThumbLink,
                                  legacyTable,
                                  featureFilter));
            // Runs only after the copy, so the kept rows already sit in the new table when the
            // legacy table goes. No later block touches it, since each one tests an oldVersion
            // range below 298.
            db.execSQL("DROP TABLE " + legacyTable);
        }
    }

    /**
     * Every put runs even when the field is null, so a full update writes NULL over any stored
     * value the vcard leaves unset. The key is cut down to the bare address, dropping any
     * resource: "a@b/phone" is stored as "a@b". The avatar path and mute columns are not set here;
     * insertVcard adds them and updateVcard leaves them as stored.
     */
    private static void fillValues(ContentValues cv, UserVcard vcard)
    {
        cv.put(jid.toString(), StringUtils.parseBareAddress(vcard.jid));

        cv.put(country.toString(), vcard.country);
        // region goes into dob and city into gender. getVcard and toGroupInfo read them back in
        // the same way.
        cv.put(dob.toString(), vcard.region);
        cv.put(gender.toString(), vcard.city);

        cv.put(feature.toString(), vcard.feature);
        cv.put(modifiedDate.toString(), vcard.updatedAt);

        // Readers turn vard and ageReveal back into booleans through AppUtils.isNonZero. tempVard
        // is read only by the delete in clearTempVard.
        cv.put(VcardTable.vard.toString(), vcard.online);
        cv.put(VcardTable.nick.toString(), vcard.nick);
        cv.put(VcardTable.profileName.toString(), vcard.resource);
        // school, work, hobbies, language, mood and timezone reuse image-metadata columns.
        // updateAvatarInfo and updateCoverInfo later overwrite those same columns with image data.
        cv.put(VcardTable.bigAvatarFilename.toString(), vcard.school);
        cv.put(VcardTable.bigAvatarSize.toString(), vcard.work);

        cv.put(VcardTable.bigCoverFilename.toString(), vcard.hobbies);

        cv.put(VcardTable.bigCoverSize.toString(), vcard.language);
        cv.put(VcardTable.coverFilename.toString(), vcard.mood);

        cv.put(VcardTable.coverDigest.toString(), vcard.timezone);
        cv.put(VcardTable.tempVard.toString(), vcard.away);
        // email lands in bucketName, the column the image updates also write. For group addresses,
        // insertVcard and updateVcard pass the same email to putGroupBucket.
        cv.put(VcardTable.bucketName.toString(), vcard.email);
        // group is stored as bio, matching toGroupInfo, which copies vcard.group into the
        // summary's bio.
        cv.put(VcardTable.bio.toString(), vcard.group);
        cv.put(VcardTable.ageReveal.toString(), vcard.starred);

        cv.put(avatarLink.toString(), vcard.avatarLink);
        cv.put(avatarThumbLink.toString(), vcard.avatarThumbLink);
        cv.put(coverLink.toString(), vcard.coverLink);
        cv.put(coverThumbLink.toString(), vcard.coverThumbLink);

        // website goes into age and bioShort into themeColor. getVcard reads website back from
        // age, and getCoverInfo returns themeColor as the cover tint.
        cv.put(age.toString(), vcard.website);
        cv.put(themeColor.toString(), vcard.bioShort);
    }

    /* Database Operations */

    public static long insertVcard(UserVcard vcard)
    {
        new StringBuilder("insertVcard started for jid=").append(vcard.jid);
        // A jid that FederationUtils rejects is never written; -1 tells the caller about the
        // rejection.
        if (!FederationUtils.isValidJid(new Jid(vcard.jid)))
        {
            return -1;
        }
        ContentValues cv = new ContentValues();
        fillValues(cv, vcard);

        // Only insert sets the avatar path from status and the mute pair from presenceText and
        // presenceStatus. updateAvatarPath and updateMute change these columns later.
        cv.put(avatar.toString(), vcard.status);

        cv.put(muteTimestamp.toString(), vcard.presenceText);
        // A null presenceStatus stores NULL; otherwise the duration in milliseconds is stored, and
        // getVcardBasic turns it back with MuteDuration.fromMillis.
        cv.put(muteHours.toString(), vcard.presenceStatus == null ? null : vcard.presenceStatus.getDurationMillis());

        // For group addresses the email also serves as the image bucket. With a non-empty email,
        // both calls set bucketName and build avatar and cover file names from the local part.
        // With an empty email, neither call adds anything. These calls run after fillValues, so
        // the cover file name replaces the mood value it put in coverFilename.
        if ((new Jid(vcard.jid).isGroup()))
        {
            putGroupBucket(cv, vcard.jid, vcard.email, true);
            putGroupBucket(cv, vcard.jid, vcard.email, false);
        }
        new StringBuilder("insertVcard data=").append(cv.toString());
        return insertRow(table.toString(), cv);
    }

    public static long updateVcard(UserVcard vcard)
    {
        new StringBuilder("updateVcard started for jid=").append(vcard.jid);
        // The same validity gate as insertVcard; nothing is updated for a rejected jid.
        if (!FederationUtils.isValidJid(new Jid(vcard.jid)))
        {
            return -1;
        }
        ContentValues cv = new ContentValues();
        fillValues(cv, vcard);

        if ((new Jid(vcard.jid).isGroup()))
        {
            putGroupBucket(cv, vcard.jid, vcard.email, true);
            putGroupBucket(cv, vcard.jid, vcard.email, false);
        }

        new StringBuilder("updateVcard data=").append(cv.toString());
        // Matches on the bare address, the same form fillValues wrote as the key, so "a@b/phone"
        // updates the row stored as "a@b". The wrapper's update result is returned as it comes.
        return DatabaseHelper.getWrapper().update(table.toString(), cv, jid + " = ?",
                                                    new String[]{StringUtils.parseBareAddress(vcard.jid)});
    }

    public static long updateAvatarPath(String jid, String avatarPath)
    {

        new StringBuilder("updating avatar: jid=").append(jid).append("avatarPath=").append(avatarPath);
        ContentValues cv = new ContentValues();
        // Writes only the avatar column; all other columns keep their values. The jid is matched
        // as given, not cut to a bare address, and String.valueOf turns a null jid into the
        // literal text "null".
        cv.put(avatar.toString(), avatarPath);
        return DatabaseHelper.getWrapper().update(table.toString(), cv, VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(jid)});
    }

    public static long updateUsername(String jid, String username)
    {
        new StringBuilder("updating username: jid=").append(jid).append("- username=").append(username);
        ContentValues cv = new ContentValues();
        // Only user_nick changes. hasVcard treats a row as present once this value is non-empty.
        cv.put(nick.toString(), username);

        return DatabaseHelper.getWrapper().update(table.toString(), cv, VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(jid)});
    }

    public static long updateGender(String jid, String gender)
    {
        ContentValues cv = new ContentValues();
        // fillValues fills this column from vcard.city, so a later updateVcard replaces the value
        // written here.
        cv.put(VcardTable.gender.toString(), gender);

        return DatabaseHelper.getWrapper().update(table.toString(), cv, VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(jid)});
    }

    public static boolean updateMute(Jid jid,
                                     Long muteTimestamp,
                                     MuteManager.MuteDuration muteDuration)
    {

        new StringBuilder("updating db with mute").append(jid.toString())
                .append(" muteTimeStamp ")
                .append(muteTimestamp)
                .append(" vd ")
                .append(muteDuration == null ? null : muteDuration.getDurationMillis());

        ContentValues cv = new ContentValues();
        // The timestamp is stored as decimal text, formatted with Locale.US so the digits do not
        // depend on the device locale; getMuteEntry parses it back with Long.parseLong. A null
        // argument clears its column, and getMuteEntry returns null once the timestamp is empty.
        cv.put(VcardTable.muteTimestamp.toString(),
               muteTimestamp == null ? null : String.format(Locale.US, "%d", muteTimestamp));
        cv.put(VcardTable.muteHours.toString(), muteDuration == null ? null : muteDuration.getDurationMillis());
        // Returns true only when at least one row with exactly this jid string was changed.
        return DatabaseHelper.getWrapper().update(table.toString(),
                                                    cv,
                                                    VcardTable.jid + " = ?",
                                                    new String[]{jid.toString()}) > 0;
    }

    /**
     * Builds a ContactSummary from a vcard in memory, without touching the database, using the
     * table's field mapping: region becomes dob, city becomes gender, resource becomes both
     * profile and display name, group becomes bio, bioShort becomes themeColor and starred becomes
     * ageReveal. The jid argument, not vcard.jid, supplies the address. The subscription status is
     * fixed at NON.
     */
    public static ContactSummary toGroupInfo(UserVcard vcard, Jid jid)
    {
        ContactSummary info = new ContactSummary();

        info.jid = jid.toString();
        info.dob = vcard.region;
        info.gender = vcard.city;
        info.profileName = vcard.resource;
        info.displayName = info.profileName;
        info.country = vcard.country;
        info.bio = vcard.group;
        info.themeColor = vcard.bioShort;
        info.ageReveal = vcard.starred;
        info.subscriptionStatus = ContactRec.SubscriptionStatus.NON;

        return info;
    }

    public static UserVcard getVcard(String jid)
    {

        Cursor cursor = null;
        UserVcard vcard = null;
        try
        {
            // A null projection selects all columns for an exact match on the stored key; the
            // result stays null when no row matches.
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         null,
                                                         VcardTable.jid + "= ?",
                                                         new String[]{String.valueOf(jid)},
                                                         null,
                                                         null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // The vcard starts from the requested jid, and then jid is replaced by the stored
                // key read from the row.
                vcard = new UserVcard(jid);

                // Only part of the row is mapped back. Image metadata, links, mute data and the
                // columns that hold school, work, hobbies and similar fields stay unset;
                // getVcardBasic, getAvatarInfo and getCoverInfo read some of the rest.
                vcard.jid = getStringByColumn(cursor, VcardTable.jid);
                vcard.status = getStringByColumn(cursor, avatar);
                vcard.country = getStringByColumn(cursor, VcardTable.country);

                vcard.email = getStringByColumn(cursor, VcardTable.bucketName);

                vcard.feature = getStringByColumn(cursor, VcardTable.feature);

                vcard.region = getStringByColumn(cursor, VcardTable.dob);
                vcard.city = getStringByColumn(cursor, VcardTable.gender);

                vcard.online = AppUtils.isNonZero(getIntByColumnOr(cursor, VcardTable.vard, 0));
                vcard.updatedAt = getStringByColumn(cursor, VcardTable.modifiedDate);
                vcard.nick = getStringByColumn(cursor, VcardTable.nick);
                vcard.resource = getStringByColumn(cursor, VcardTable.profileName);

                vcard.group = getStringByColumn(cursor, VcardTable.bio);
                vcard.starred = AppUtils.isNonZero(getIntByColumnOr(cursor, VcardTable.ageReveal, 0));

                vcard.website = getStringByColumn(cursor, VcardTable.age);
            }
        } finally
        {
            // Closing in finally releases the cursor on every path, including an exception thrown
            // while mapping the row.
            closeCursor(cursor);
        }

        return vcard;
    }

    public static boolean hasVcard(String jid)
    {
        Cursor cursor = null;
        try
        {
            // The limit of "1" stops after the first match, since only that row's nick is checked;
            // the result is true only if a row exists and its nick is non-empty.
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         null,
                                                         VcardTable.jid + "= ?",
                                                         new String[]{String.valueOf(jid)},
                                                         null,
                                                         "1");
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                String nick = getStringByColumn(cursor, VcardTable.nick);
                return AppUtils.isNotEmpty(nick);
            }
            return false;
        } finally
        {
            closeCursor(cursor);
        }
    }

    public static UserVcard getVcardBasic(String jid)
    {

        Cursor cursor = null;
        UserVcard vcard = null;
        try
        {
            // Reads just the five columns needed for presence and muting: the key, the avatar
            // path, the mute timestamp, the mute duration and the online flag.
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         new String[]{VcardTable.jid.toString(), avatar.toString(),
                                                                      muteTimestamp.toString(), muteHours.toString(),
                                                                      vard.toString()},
                                                         VcardTable.jid + "= ?",
                                                         new String[]{String.valueOf(jid)},
                                                         null,
                                                         null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                vcard = new UserVcard(jid);

                vcard.jid = getStringByColumn(cursor, VcardTable.jid);
                vcard.status = getStringByColumn(cursor, avatar);

                vcard.presenceText = getStringByColumn(cursor, muteTimestamp);
                // The duration is read as an int with 1 as the fallback and passed to
                // MuteDuration.fromMillis. presenceText gets the raw timestamp text that
                // updateMute or insertVcard stored.
                vcard.presenceStatus =
                        MuteManager.MuteDuration.fromMillis(getIntByColumnOr(cursor, muteHours, 1));

                vcard.online = AppUtils.isNonZero(getIntByColumnOr(cursor, VcardTable.vard, 0));
            }
        } finally
        {
            closeCursor(cursor);
        }
        return vcard;
    }

    public static MuteManager.MuteSetting getMuteEntry(String Jid)
    {

        Cursor cursor = null;
        try
        {
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         new String[]{muteTimestamp.toString(), muteHours.toString()},
                                                         VcardTable.jid + "=?",
                                                         new String[]{Jid},
                                                         null,
                                                         null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                String timestamp_temp = getStringByColumn(cursor, VcardTable.muteTimestamp);
                // A NULL or empty timestamp means not muted and gives null, as does a missing row.
                // Non-numeric timestamp text makes Long.parseLong throw NumberFormatException out
                // of this method, after the finally block has closed the cursor.
                if (AppUtils.isNotEmpty(timestamp_temp))
                {
                    return new MuteManager.MuteSetting(Long.parseLong(timestamp_temp),
                                                       MuteManager.MuteDuration
                                                               .fromMillis(getIntByColumnOr(cursor,
                                                                                            VcardTable.muteHours,
                                                                                            1)));
                }
            }
        } finally
        {
            closeCursor(cursor);
        }
        return null;
    }

    public static long updateAvatarInfo(String Jid, UserImageInfo avatarInfo)
    {
        new StringBuilder("updating avatar info for jid=").append(Jid).append(" ::: ").append(avatarInfo.toString());
        ContentValues cv = new ContentValues();
        // Writes the avatar half of the image metadata: thumbnail name, big image name and size,
        // digest and both links. Null fields are written as NULL.
        cv.put(VcardTable.avatarFilename.toString(), avatarInfo.thumbImage);
        cv.put(VcardTable.bigAvatarFilename.toString(), avatarInfo.bigImage);
        cv.put(VcardTable.bigAvatarSize.toString(), avatarInfo.bigImageSize);
        cv.put(VcardTable.avatarDigest.toString(), avatarInfo.digest);
        // The bucket is written only when it is not blank, so an info object without a bucket
        // keeps the stored bucket, which the cover shares.
        if (AppUtils.isNotBlank(avatarInfo.bucket))
        {
            cv.put(VcardTable.bucketName.toString(), avatarInfo.bucket);
        }

        cv.put(avatarLink.toString(), avatarInfo.link);
        cv.put(avatarThumbLink.toString(), avatarInfo.thumbLink);

        return DatabaseHelper.getWrapper().update(table.toString(),
                                                    cv,
                                                    VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(Jid)});
    }

    /**
     * Adds the bucket and a group image file name to cv without writing to the database; the
     * caller decides when to apply cv. An empty or null bucket adds nothing. Example: if the Jid
     * reports the local part room42, the avatar call stores "room42/avatar.jpg" and the cover call
     * stores "room42/cover.jpg", each with the same bucket.
     */
    private static void putGroupBucket(ContentValues cv,
                                       String Jid,
                                       String avatarBucket,
                                       boolean isAvatar)
    {
        new StringBuilder("updating group avatar bucket  for jid=").append(Jid).append(" ::: ").append(avatarBucket);

        Jid jid = new Jid(Jid);
        if (App.isDebugBuild())
        {
            jid.isGroup();
        }
        if (AppUtils.isNotEmpty(avatarBucket))
        {
            cv.put(VcardTable.bucketName.toString(), avatarBucket);
            if (isAvatar)
            {
                cv.put(VcardTable.avatarFilename.toString(), jid.getLocalpart() + "/avatar.jpg");
            } else
            {
                cv.put(VcardTable.coverFilename.toString(), jid.getLocalpart() + "/cover.jpg");
            }
        }
    }

    public static long updateAvatarBucket(String Jid, String avatarBucket)
    {
        ContentValues cv = new ContentValues();
        // Applies the avatar variant of putGroupBucket straight to the row; the jid is matched as
        // given, not cut to its bare form.
        putGroupBucket(cv, Jid, avatarBucket, true);
        return DatabaseHelper.getWrapper().update(table.toString(),
                                                    cv,
                                                    VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(Jid)});
    }

    public static long updateCoverBucket(String Jid, String avatarBucket)
    {
        ContentValues cv = new ContentValues();
        // The cover counterpart of updateAvatarBucket; it sets coverFilename and the shared
        // bucketName.
        putGroupBucket(cv, Jid, avatarBucket, false);
        return DatabaseHelper.getWrapper().update(table.toString(),
                                                    cv,
                                                    VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(Jid)});
    }

    public static long updateCoverInfo(String Jid, UserImageInfo coverInfo)
    {
        ContentValues cv = new ContentValues();
        // The same layout as updateAvatarInfo over the cover columns. Only the bucket is guarded
        // against blank values; every other field, tint included, is written even when null.
        cv.put(VcardTable.coverFilename.toString(), coverInfo.thumbImage);
        cv.put(VcardTable.bigCoverFilename.toString(), coverInfo.bigImage);
        cv.put(VcardTable.bigCoverSize.toString(), coverInfo.bigImageSize);
        cv.put(VcardTable.coverDigest.toString(), coverInfo.digest);
        if (AppUtils.isNotBlank(coverInfo.bucket))
        {
            cv.put(VcardTable.bucketName.toString(), coverInfo.bucket);
        }

        // Cover info also carries the tint, kept in themeColor, which fillValues otherwise fills
        // from vcard.bioShort; getCoverInfo reads it back as tint.
        cv.put(themeColor.toString(), coverInfo.tint);

        cv.put(coverLink.toString(), coverInfo.link);
        cv.put(coverThumbLink.toString(), coverInfo.thumbLink);

        return DatabaseHelper.getWrapper().update(table.toString(),
                                                    cv,
                                                    VcardTable.jid + " = ?",
                                                    new String[]{String.valueOf(Jid)});
    }

    public static UserImageInfo getAvatarInfo(String Jid)
    {
        Cursor cursor = null;
        UserImageInfo avatarInfo = null;
        long now = System.currentTimeMillis();

        try
        {
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         new String[]{avatarFilename.toString(),
                                                                      bigAvatarFilename.toString(),
                                                                      bigAvatarSize.toString(),
                                                                      avatarDigest.toString(),
                                                                      avatarLink.toString(),
                                                                      avatarThumbLink.toString(),
                                                                      bucketName.toString()
                                                         },
                                                         VcardTable.jid + "= ?",
                                                         new String[]{String.valueOf(Jid)},
                                                         null,
                                                         null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                avatarInfo = new UserImageInfo();
                // Each field falls back to an empty string, so a found row gives "" rather than
                // null for unset columns; a missing row still returns null.
                avatarInfo.thumbImage = getStringByColumnOr(cursor, avatarFilename, "");
                avatarInfo.bigImage = getStringByColumnOr(cursor, bigAvatarFilename, "");
                avatarInfo.bigImageSize = getStringByColumnOr(cursor, bigAvatarSize, "");
                avatarInfo.digest = getStringByColumnOr(cursor, avatarDigest, "");
                avatarInfo.bucket = getStringByColumnOr(cursor, bucketName, "");

                avatarInfo.link = getStringByColumnOr(cursor, avatarLink, "");
                avatarInfo.thumbLink = getStringByColumnOr(cursor, avatarThumbLink, "");

                new StringBuilder("avatar info found for jid=").append(Jid).append(" - ")
                        .append(avatarInfo.toString());
            }
        } finally
        {
            closeCursor(cursor);
        }
        new StringBuilder("getAvatarInfo: query time=").append(System.currentTimeMillis() - now).append("ms");
        return avatarInfo;
    }

    public static UserImageInfo getCoverInfo(String Jid)
    {
        Cursor cursor = null;
        UserImageInfo coverInfo = null;
        long now = System.currentTimeMillis();

        try
        {
            cursor = DatabaseHelper.getWrapper().query(table.toString(),
                                                         new String[]{coverFilename.toString(),
                                                                      bigCoverFilename.toString(),
                                                                      bigCoverSize.toString(),
                                                                      coverDigest.toString(),
                                                                      coverLink.toString(),
                                                                      coverThumbLink.toString(),
                                                                      bucketName.toString(),
                                                                      themeColor.toString()
                                                         },
                                                         VcardTable.jid + "= ?",
                                                         new String[]{String.valueOf(Jid)},
                                                         null,
                                                         null);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                coverInfo = new UserImageInfo();
                // The same read as getAvatarInfo over the cover columns, plus themeColor returned
                // as tint. bucketName is the shared column, so it reports whichever bucket was
                // written last.
                coverInfo.thumbImage = getStringByColumnOr(cursor, coverFilename, "");
                coverInfo.bigImage = getStringByColumnOr(cursor, bigCoverFilename, "");
                coverInfo.bigImageSize = getStringByColumnOr(cursor, bigCoverSize, "");
                coverInfo.digest = getStringByColumnOr(cursor, coverDigest, "");
                coverInfo.bucket = getStringByColumnOr(cursor, bucketName, "");

                coverInfo.tint = getStringByColumnOr(cursor, themeColor, "");

                coverInfo.link = getStringByColumnOr(cursor, coverLink, "");
                coverInfo.thumbLink = getStringByColumnOr(cursor, coverThumbLink, "");
            }
        } finally
        {
            closeCursor(cursor);
        }
        new StringBuilder("getCoverInfo: complete time=").append(System.currentTimeMillis() - now).append("ms");
        return coverInfo;
    }

    public static void clearTempVard()
    {
        // Removes, in one statement, every row whose tempVard equals 1, whatever its other data.
        DatabaseHelper.getWrapper().delete(table.toString(), tempVard + " == '1'", null);
    }

    public static void deleteVcard(String jid)
    {
        // An exact match on the stored key, so pass the bare address that insertVcard stored; a
        // full address with a resource does not match that row.
        String selection = VcardTable.jid + " == ?";
        String selectionArgs[] = {jid};
        DatabaseHelper.getWrapper().delete(table.toString(), selection, selectionArgs);
    }

}
