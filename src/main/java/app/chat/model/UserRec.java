/*
 * Holds the signed-in user's identity, profile, notification flags and vcard sync status as one
 * lazily created instance, backed by UserProfileTable plus a few shared preferences. Creating the
 * instance runs loadProfile, then sets jid from the stored xmpp id. Callers edit the public fields
 * and then call reloadProfile, or refreshProfile, which saves only while connected. Both write the
 * fields out, read them back, start a profile upload or download chosen by vcardStatus, and post
 * an AvatarChangedEvent. resetProfile deletes the stored values and reloads the defaults.
 */
package app.chat.model;

import android.content.SharedPreferences;

import app.database.UserProfileTable;
import app.profile.Jid;
import events.AvatarChangedEvent;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.service.FriendService;
import de.greenrobot.event.EventBus;

public final class UserRec {
    /**
     * Created on first getInstance call and never replaced afterwards.
     */
    private static UserRec instance = null;

    /**
     * Not written by saveProfile or read by loadProfile: only getInstance fills it, from the
     * stored xmpp id.
     */
    public volatile String jid;     // user (xmpp) jid / null
    @Deprecated
    public volatile String phoneNumber;        // phone number / null - convert to jid
    public String phoneNational;
    public volatile boolean verified;
    public volatile String password;

    public String countryCode;
    public String countryName;

    public String name; //nick
    public String bio; //desc
    public String gender;
    public String birthday;
    public String age;
    public boolean showAge;

    public String theme;

    public String avatarLink;      // full address of the big avatar
    public String avatarThumbLink; // full address of the small avatar

    public String coverLink;       // full address of the big cover
    public String coverThumbLink;

    @Deprecated public String avatarOldS3PathThumb;
    @Deprecated public String avatarOldS3PathBig;
    @Deprecated public String avatarOldDigest;
    @Deprecated public String coverOldS3PathThumb;
    @Deprecated public String coverOldS3PathBig;
    @Deprecated public String coverOldDigest;

    private boolean pushAllowed;
    private boolean sound;
    private boolean vibration;

    /**
     * Drives startProfileSync: 0 starts nothing, 2 starts an upload, any other value starts a
     * download. It is kept in shared preferences rather than UserProfileTable.
     */
    public volatile int vcardStatus;

    private double latitude;
    private double longitude;

    private UserRec() {
        loadProfile();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The constructor loads
     * the profile before jid is assigned, so jid is null while loadProfile runs.
     */
    public static synchronized UserRec getInstance() {
        if(instance == null) {
            instance = new UserRec();
            instance.jid = UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID);
        }
        return instance;
    }

	/*
     * @return the full Jid for the current user
	 */
    public static Jid getAddress() throws JidNotSetException {
        // Throws JidNotSetException when neither jid nor phoneNumber is non-empty.
        return new Jid(getInstance().getJid());
    }

    /**
     * Gets the account id.
     * @return ID of the account, either the phone number or user jid
     */
    public final String getAccountId() {
        // Reads the stored xmpp id directly rather than the jid field, so a value assigned only to
        // the field is not seen here. When the stored id is empty, phoneNumber is used instead.
        return AppUtils.firstNonEmpty(new String[]{ UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID), phoneNumber });
    }

    public final synchronized String getPhoneNumber() {
        new StringBuilder("getPhoneNumber, number=").append(phoneNumber);
        return phoneNumber;
    }

    public final synchronized void setPhoneNumber(String value) {
        phoneNumber = value;
        new StringBuilder("setPhoneNumber, number=").append(phoneNumber);
    }

	/*
	 * @return the full Jid for the current user, or null if it is not set
	 */
    public final String getJidSafe() {
        // Turns the missing-jid case into a null return, for callers that handle null instead of
        // the checked exception.
        String result = null;
        try {
            result = getJid();
        } catch (JidNotSetException e) {
        }
        return result;
    }

    public final String getJid() throws JidNotSetException {
        // A non-empty jid field wins. Otherwise a jid is built from the phone number. For a phone
        // number "15550100", the result is "15550100@" followed by the domain FederationUtils
        // returns for "15550100".
        if (AppUtils.isNotEmpty(this.jid)) {
            return this.jid;
        }
        else if (AppUtils.isNotEmpty(this.phoneNumber)) {
            String jidRef = this.phoneNumber +
                    "@" + FederationUtils.getDomainForPhone(this.phoneNumber.split("@")[0]);
            return jidRef;
        }
        else {
            throw new JidNotSetException("calling the UserRec jid getter method before jid has been set");
        }
    }

    // true when both the phone number and the xmpp id are empty, or the password is empty
    public final boolean lacksAccount() {
        // Like getAccountId, this tests the stored xmpp id rather than the jid field. With a phone
        // number set but an empty password, it still returns true.
        return (!AppUtils.isNotEmpty(phoneNumber) && !AppUtils.isNotEmpty(UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID))) || !AppUtils.isNotEmpty(password);
    }

    //WARNING: always synchronize saveProfile() and loadProfile()
    private synchronized void saveProfile() {
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_NAME, name);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_BIO, bio);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_GENDER, gender);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_BIRTHDAY, birthday);
        UserProfileTable.putBoolean(UserProfileTable.ProfileKey.PROFILE_SHOW_AGE, showAge);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_THEME, theme == null ? "#88d913" : theme);

        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_AVATAR_LINK, avatarLink);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_AVATAR_THUMB_LINK, avatarThumbLink);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_COVER_LINK, coverLink);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_COVER_THUMB_LINK, coverThumbLink);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_THUMB, avatarOldS3PathThumb);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_BIG, avatarOldS3PathBig);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_DIGEST, avatarOldDigest);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_THUMB, coverOldS3PathThumb);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_BIG, coverOldS3PathBig);
        UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_DIGEST, coverOldDigest);

        UserProfileTable.put(UserProfileTable.ProfileKey.USER_PHONE, phoneNumber);
        UserProfileTable.put(UserProfileTable.ProfileKey.USER_PHONE_NATIONAL, phoneNational);
        UserProfileTable.putBoolean(UserProfileTable.ProfileKey.USER_VERIFIED, verified);
        UserProfileTable.put(UserProfileTable.ProfileKey.USER_PASSWORD, password);

        UserProfileTable.put(UserProfileTable.ProfileKey.USER_COUNTRYCODE, countryCode);
        UserProfileTable.put(UserProfileTable.ProfileKey.USER_COUNTRYNAME, countryName);

        // The raw bit pattern of each double is stored as a long, so loadProfile's
        // longBitsToDouble restores the exact value, including signs and fractions.
        UserProfileTable.putLong(UserProfileTable.ProfileKey.USER_LATITUDE, Double.doubleToLongBits(latitude));
        UserProfileTable.putLong(UserProfileTable.ProfileKey.USER_LONGITUDE, Double.doubleToLongBits(longitude));

        // vcardStatus lives in shared preferences, not in UserProfileTable, so it needs its own
        // editor. The push, sound and vibration flags are the notification settings' own: they
        // are only read here.
        SharedPreferences.Editor editor = App.prefs.edit();
        editor.putInt("vcardStatus", vcardStatus);
        editor.apply();
    }

    /**
     * @return old pref if new pref not found
     */
    private static String loadPref(UserProfileTable.ProfileKey key, String oldVal) {
        // Falls back only when the stored value is null. A stored empty string is returned as it
        // is, not replaced by oldVal.
        String newVal = UserProfileTable.getString2(key);
        if (newVal != null) {
            return newVal;
        }
        return oldVal;
    }

    //WARNING: always synchronize saveProfile() and loadProfile()
    private synchronized void loadProfile() {
        // Only the fields read through loadPref get a default. bio, gender and birthday are read
        // directly and may be left null.
        name = loadPref(UserProfileTable.ProfileKey.PROFILE_NAME, "");
        bio = UserProfileTable.getString2(UserProfileTable.ProfileKey.PROFILE_BIO);

        gender = UserProfileTable.getString2(UserProfileTable.ProfileKey.PROFILE_GENDER);

        birthday = UserProfileTable.getString2(UserProfileTable.ProfileKey.PROFILE_BIRTHDAY);
        showAge = UserProfileTable.getBoolean2(UserProfileTable.ProfileKey.PROFILE_SHOW_AGE);

        theme = loadPref(UserProfileTable.ProfileKey.PROFILE_THEME, "#88d913");

        avatarLink = loadPref(UserProfileTable.ProfileKey.PROFILE_AVATAR_LINK, null);
        avatarThumbLink = loadPref(UserProfileTable.ProfileKey.PROFILE_AVATAR_THUMB_LINK, null);
        coverLink = loadPref(UserProfileTable.ProfileKey.PROFILE_COVER_LINK, null);
        coverThumbLink = loadPref(UserProfileTable.ProfileKey.PROFILE_COVER_THUMB_LINK, null);

        avatarOldS3PathThumb = loadPref(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_THUMB, null);
        avatarOldS3PathBig = loadPref(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_BIG, null);
        avatarOldDigest = loadPref(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_DIGEST, null);
        coverOldS3PathThumb = loadPref(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_THUMB, null);
        coverOldS3PathBig = loadPref(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_BIG, null);
        coverOldDigest = loadPref(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_DIGEST, null);

        phoneNumber = loadPref(UserProfileTable.ProfileKey.USER_PHONE, null);
        phoneNational = loadPref(UserProfileTable.ProfileKey.USER_PHONE_NATIONAL, null);

        verified = UserProfileTable.getBoolean2(UserProfileTable.ProfileKey.USER_VERIFIED);
        password = loadPref(UserProfileTable.ProfileKey.USER_PASSWORD, null);

        countryCode = loadPref(UserProfileTable.ProfileKey.USER_COUNTRYCODE, "");
        countryName = loadPref(UserProfileTable.ProfileKey.USER_COUNTRYNAME, "");

        latitude = Double.longBitsToDouble(UserProfileTable.getLong2(UserProfileTable.ProfileKey.USER_LATITUDE));
        longitude = Double.longBitsToDouble(UserProfileTable.getLong2(UserProfileTable.ProfileKey.USER_LONGITUDE));

        SharedPreferences prefs = App.prefs;
        // The notification flags default to true when absent and are only read here, never written
        // by saveProfile.
        pushAllowed = prefs.getBoolean("user_pushAllowed", true);
        sound = prefs.getBoolean("sound", true);
        vibration = prefs.getBoolean("vibration", true);

        // A missing vcardStatus defaults to 1, so startProfileSync would start a download.
        vcardStatus = prefs.getInt("vcardStatus", 1);
    }

    /**
     * Not synchronized itself, but the final loadProfile call is. The jid field and the stored
     * xmpp id are left as they are.
     */
    public final void resetProfile() {
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_NAME);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_BIO);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_GENDER);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_BIRTHDAY);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_SHOW_AGE);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_THEME);

        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_AVATAR_LINK);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_AVATAR_THUMB_LINK);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_COVER_LINK);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_COVER_THUMB_LINK);

        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_THUMB);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_S3_PATH_BIG);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_AVATAR_OLD_DIGEST);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_THUMB);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_S3_PATH_BIG);
        UserProfileTable.remove(UserProfileTable.ProfileKey.PROFILE_COVER_OLD_DIGEST);

        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_PHONE);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_PHONE_NATIONAL);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_VERIFIED);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_PASSWORD);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_COUNTRYCODE);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_COUNTRYNAME);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_LATITUDE);
        UserProfileTable.remove(UserProfileTable.ProfileKey.USER_LONGITUDE);

        // The flags are restored to true, and vcardStatus is set to 0 so startProfileSync does
        // nothing afterwards. apply updates the in-memory preferences at once, so the loadProfile
        // call below already reads these values.
        SharedPreferences.Editor editor = App.prefs.edit();
        editor.putBoolean("user_pushAllowed", true);
        editor.putBoolean("sound", true);
        editor.putBoolean("vibration", true);

        editor.putInt("vcardStatus", 0);

        editor.remove("activity_started");
        editor.remove("app_previous_splash_time");
        editor.apply();

        // Refills the fields from the now-empty storage, so they take loadPref's defaults: empty
        // name and country, the default theme, and null links.
        loadProfile();
    }

    /**
     * Save when connected, reload from db, then start the sync
     */
    public final synchronized void refreshProfile() {
        // While offline the fields are not saved, so loadProfile replaces any unsaved in-memory
        // edits with the stored values.
        if (XmppManager.getInstance().isConnected()) {
            saveProfile();
            // Cleared only after a save, so the flag stays set while the device is disconnected.
            App.prefs.edit().putBoolean("mustReuploadVcard", false).apply();
        }
        loadProfile();

        startProfileSync();
        EventBus.getDefault().post(new AvatarChangedEvent());
    }

    /**
     * Save, reload from db, then start the sync
     */
    public final synchronized void reloadProfile() {
        // The whole save, load and sync runs under this instance's lock, the same one saveProfile
        // and loadProfile take, so another save or load cannot run in between.
        saveProfile();
        loadProfile();
        startProfileSync();
        EventBus.getDefault().post(new AvatarChangedEvent());
    }

    /**
     * Start upload / download according to synch status
     */
    public final synchronized void startProfileSync() {
        // Example: vcardStatus 2 sends the UPLOAD action, 1 sends DOWNLOAD, and 0 sends nothing.
        if(vcardStatus != 0) {
            boolean uploadProfile = vcardStatus == 2;
            String action = uploadProfile ? "com.solrivia.service.profile.UPLOAD" : "com.solrivia.service.profile.DOWNLOAD";
            FriendService.startAction(action);
        }
    }

    public final boolean hasOldAvatar() {
        // True when either old storage path is non-empty. The old digest is not checked.
        return AppUtils.isNotEmpty(avatarOldS3PathThumb) || AppUtils.isNotEmpty(avatarOldS3PathBig);
    }

    public final boolean hasOldCover() {
        return AppUtils.isNotEmpty(coverOldS3PathThumb) || AppUtils.isNotEmpty(coverOldS3PathBig);
    }

    /**
     * Checked exception, so callers of getJid and getAddress must catch it or declare it;
     * getJidSafe catches it and returns null.
     */
    public static final class JidNotSetException extends Exception {
        public JidNotSetException(String detailMessage) {
            super(detailMessage);
        }
    }

}
