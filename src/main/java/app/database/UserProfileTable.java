/*
 * Stores the user's profile as key/value rows in a user_profile table with a text primary key and
 * a text value. ProfileKey supplies each key string. put updates the row for a key and inserts one
 * only if no row matched. The typed putters store longs as decimal text and booleans as "1"/"0",
 * and the typed getters read them back. upgrade creates the table for databases older than version
 * 302 and copies the old app preference values into it.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sql.Column;
import sql.Column.ColumnType;
import sql.Table;

import com.solrivia.app.App;

public final class UserProfileTable extends BaseDao {

	/**
	 * As the primary key, each key string has at most one row; updating first and inserting only
	 * when no row matched keeps it that way.
	 */
	static final private Column keyColumn;
	static {
		keyColumn = new Column("key", ColumnType.TEXT);
		keyColumn.primaryKey = true;
	}
	static final private Column valueColumn = new Column("value", ColumnType.TEXT);
	static final private Table table;
	static {
		table = new Table("user_profile");
		table.add(keyColumn);
		table.add(valueColumn);
	}
	
	/**
	 * columnName is the value stored in the key column, not a column name.
	 */
	public enum ProfileKey {

		USER_PHONE("user_phone"),
		USER_PHONE_NATIONAL("user_phone_national"),
		USER_PASSWORD("user_password"),
		USER_VERIFIED("user_verified"),
		USER_COUNTRYCODE("user_countrycode"),
		USER_COUNTRYNAME("user_countryname"),
		USER_LATITUDE("user_latitude"),
		USER_LONGITUDE("user_longitude"),

		PROFILE_NAME("profile_name"),
		PROFILE_BIO("profile_bio"),
		PROFILE_GENDER("profile_gender"),
		PROFILE_BIRTHDAY("profile_birthday"),
		PROFILE_SHOW_AGE("profile_show_age"),
		PROFILE_THEME("profile_theme"),
		PROFILE_AVATAR_LINK("profile_avatar_link"),
		PROFILE_AVATAR_THUMB_LINK("profile_avatar_thumb_link"),
		PROFILE_COVER_LINK("profile_cover_link"),
		PROFILE_COVER_THUMB_LINK("profile_cover_thumb_link"),
		@Deprecated PROFILE_AVATAR_OLD_DIGEST("profile_avatar_old_digest"),
		@Deprecated PROFILE_AVATAR_OLD_S3_PATH_THUMB("profile_avatar_old_s3_path_thumb"),
		@Deprecated PROFILE_AVATAR_OLD_S3_PATH_BIG("profile_avatar_old_s3_path_big"),
		@Deprecated PROFILE_COVER_OLD_DIGEST("profile_cover_old_digest"),
		@Deprecated PROFILE_COVER_OLD_S3_PATH_THUMB("profile_cover_old_s3_path_thumb"),
		@Deprecated PROFILE_COVER_OLD_S3_PATH_BIG("profile_cover_old_s3_path_big"),

		IDENTITY_USER_ID("identity_user_id"),
		IDENTITY_DEVICE_NO_VER_PWD("identity_no_ver_pwd"),
		IDENTITY_DEVICE_ID("identity_device_id"),
		IDENTITY_XMPP_ENDPOINT("identity_xmpp_endpoint"),
		IDENTITY_XMPP_ID("identity_xmpp_id"),
		IDENTITY_XMPP_PASSWORD("identity_xmpp_password"),
		IDENTITY_FACEBOOK_TOKEN("identity_facebook_token");

		public String columnName;
		ProfileKey(String columnName) { this.columnName = columnName; }
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL(table.toSql());
	}
	/**
	 * A missing preference is stored as defaultValue, so every migrated key ends up with a row.
	 */
	static private void migrateStringPref(SQLiteDatabase db, Context context, String prefName, ProfileKey key, String defaultValue) {
		final String value = App.getPrefs(context).getString(prefName, defaultValue);
		if (!updateRow(db, key, value)) insertRow(db, key, value);
	}
	/**
	 * An absent preference reads as false, so the key always gets a row.
	 */
	static private void migrateBooleanPref(SQLiteDatabase db, Context context, String prefName, ProfileKey key) {
		final boolean value = App.getPrefs(context).getBoolean(prefName, false);
		final ContentValues cv = new ContentValues();
		cv.put(valueColumn.toString(), value);
		boolean updated = db.update(table.toString(), cv, keyColumn+"=?", new String[]{key.columnName}) > 0;
		if (!updated) {
			final ContentValues values = new ContentValues();
			values.put(keyColumn.toString(), key.columnName);
			values.put(valueColumn.toString(), value);
			db.insert(table.toString(), null, values);
		}
	}
	/**
	 * An absent preference reads as 0. getLong2 later parses the stored text back with
	 * Long.parseLong.
	 */
	static private void migrateLongPref(SQLiteDatabase db, Context context, String prefName, ProfileKey key) {
		final long value = App.getPrefs(context).getLong(prefName, 0);
		final ContentValues cv = new ContentValues();
		cv.put(valueColumn.toString(), value);
		boolean updated = db.update(table.toString(), cv, keyColumn+"=?", new String[]{key.columnName}) > 0;
		if (!updated) {
			final ContentValues values = new ContentValues();
			values.put(keyColumn.toString(), key.columnName);
			values.put(valueColumn.toString(), value);
			db.insert(table.toString(), null, values);
		}
	}
	/**
	 * Runs only when the old version is below 302; for example 301 migrates everything, while 302
	 * or later does nothing. Each migration updates before it inserts, so a key never gets a
	 * second row.
	 */
	static void upgrade(SQLiteDatabase db, int fromVersion, Context context) {
		if (fromVersion < 302) {
			createTable(db);
			migrateStringPref(db, context, "profile_name", ProfileKey.PROFILE_NAME, "???");
			migrateStringPref(db, context, "bio", ProfileKey.PROFILE_BIO, "");
			migrateStringPref(db, context, "user_gender", ProfileKey.PROFILE_GENDER, "");
			migrateStringPref(db, context, "user_birthday", ProfileKey.PROFILE_BIRTHDAY, "");
			migrateBooleanPref(db, context, "showage", ProfileKey.PROFILE_SHOW_AGE);
			migrateStringPref(db, context, "themecolor", ProfileKey.PROFILE_THEME, "#88d913");
			migrateStringPref(db, context, "avatarlink", ProfileKey.PROFILE_AVATAR_LINK, "");
			migrateStringPref(db, context, "avatarthumblink", ProfileKey.PROFILE_AVATAR_THUMB_LINK, "");
			migrateStringPref(db, context, "coverlink", ProfileKey.PROFILE_COVER_LINK, "");
			migrateStringPref(db, context, "coverthumblink", ProfileKey.PROFILE_COVER_THUMB_LINK, "");
			// Old preference names are copied into the deprecated ProfileKeys, so their values are
			// still kept in the table.
			migrateStringPref(db, context, "avatarthumb", ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_THUMB, "");
			migrateStringPref(db, context, "avatarbig", ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_BIG, "");
			migrateStringPref(db, context, "avatardigest", ProfileKey.PROFILE_AVATAR_OLD_DIGEST, "");
			migrateStringPref(db, context, "coverthumb", ProfileKey.PROFILE_COVER_OLD_S3_PATH_THUMB, "");
			migrateStringPref(db, context, "coverbig", ProfileKey.PROFILE_COVER_OLD_S3_PATH_BIG, "");
			migrateStringPref(db, context, "coverdigest", ProfileKey.PROFILE_COVER_OLD_DIGEST, "");
			migrateStringPref(db, context, "user_phone", ProfileKey.USER_PHONE, "");
			migrateStringPref(db, context, "user_national_number", ProfileKey.USER_PHONE_NATIONAL, "");
			migrateBooleanPref(db, context, "user_verified", ProfileKey.USER_VERIFIED);
			migrateStringPref(db, context, "user_password", ProfileKey.USER_PASSWORD, "");
			migrateStringPref(db, context, "user_countryCode", ProfileKey.USER_COUNTRYCODE, "");
			migrateStringPref(db, context, "country_name", ProfileKey.USER_COUNTRYNAME, "");
			// Latitude and longitude are read as long preferences, not floating point.
			migrateLongPref(db, context, "latitude", ProfileKey.USER_LATITUDE);
			migrateLongPref(db, context, "longitude", ProfileKey.USER_LONGITUDE);
		}
	}
	static void dropTable() {
		DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
	}
	/**
	 * Called only after updateRow reports no matching row; see put and migrateStringPref.
	 */
	static private void insertRow(SQLiteDatabase db, ProfileKey key, String value) {
		final ContentValues values = new ContentValues();
		values.put(keyColumn.toString(), key.columnName);
		values.put(valueColumn.toString(), value);
		db.insert(table.toString(), null, values);
	}
	/**
	 * Returns true only when a row with this key already existed and was updated.
	 */
	static private boolean updateRow(SQLiteDatabase db, ProfileKey key, String value) {
		final ContentValues cv = new ContentValues();
		cv.put(valueColumn.toString(), value);
		return db.update(table.toString(), cv, keyColumn+"=?", new String[]{key.columnName}) > 0;
	}
	/**
	 * After removal getString2 returns null, getLong2 returns 0 and getBoolean2 returns false.
	 */
	public static void remove(ProfileKey key) {
		DatabaseHelper.getWrapper().delete(table.toString(), keyColumn+"=?", new String[]{key.columnName});
	}
	/**
	 * Updates first and inserts only when no row has the key, giving one row per key.
	 */
	public static void put(ProfileKey key, String value) {
		boolean updated = updateRow(DatabaseHelper.getWrapper().database, key, value);
		if (!updated) {
			insertRow(DatabaseHelper.getWrapper().database, key, value);
		}
	}
	public static void putLong(ProfileKey key, long value) {
		// For example -5 is stored as "-5".
		put(key, Long.toString(value));
	}
	public static void putBoolean(ProfileKey key, boolean value) {
		// getBoolean2 reads any value other than "0" as true.
		put(key, value ? "1" : "0");
	}
	/**
	 * Returns null when no row has the key; the cursor is closed on both paths.
	 */
	public static String getString2(ProfileKey key) {
		Cursor cursor = DatabaseHelper.getWrapper().query(table.toString(), new String[]{valueColumn.toString()}, keyColumn.toString()+"=?", new String[]{key.columnName}, null, null);
		if (!cursor.moveToFirst()) { cursor.close(); return null; }
		String ret = cursor.getString(0);
		cursor.close();
		return ret;
	}
	public static long getLong2(ProfileKey key) {
		String value = getString2(key);
		// A missing key gives 0; text that is not a decimal long makes Long.parseLong throw
		// NumberFormatException.
		return (value == null ? 0 : Long.parseLong(value));
	}
	public static boolean getBoolean2(ProfileKey key) {
		String value = getString2(key);
		// A missing key or "0" gives false; any other text, such as "1" or "true", gives true.
		return (value != null && !value.equals("0"));
	}
}
