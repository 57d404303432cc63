/*
 * Static helpers that read the signed-in user's record, the device accounts and telephony, and the
 * roster and vcard tables. They derive ids, ages and birthdays from that data, report the push
 * token with device details, and send friend requests. sendPushRegistration, setFavouriteById and
 * ensureRosterEntry act on the network or the database; setFavouriteById and sendPushRegistration
 * queue their work through AppUtils.execute2. The primary account name is cached in a static field
 * after the first lookup.
 */
package app.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import analytics.Analytics;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.chat.model.ContactSummary;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.database.RosterTable;
import app.database.VcardTable;
import app.dialogs.BlockUserDialog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.service.FriendService;
import com.solrivia.ui.util.LocaleUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import org.apache.android.xmpp.R;

/**
 * Helper methods which need to access user profile details
 */
public final class UserProfileHelper {

  /**
   * Holds the account name from the first getPrimaryEmail call. An empty result is also cached, so
   * the lookup is not repeated.
   */
  private static String cachedAccountName = null;

  /**
   * @return an id mixing the phone number and account, may return the accountId unmixed if phone not set
   */
  public static String mixId(String phoneNumber, String accountId) {
    // Both values stay 0 if parsing fails. Because the phone number is parsed first, a bad phone
    // number leaves the account id unparsed as well, and the plain accountId is returned.
    long phone = 0;
    long id = 0;

    try {
      phone = Long.parseLong(phoneNumber);
      id = Long.valueOf(accountId);
    } catch (final NumberFormatException e) {
      e.printStackTrace();
    }

    if (id != 0 && phone != 0) {
      // For example, phone "5551234" and account "12" give 12 + 321 = 333, and 333 * 5551234 =
      // 1848560922, so the result is "121848560922".
      return accountId + String.valueOf((id + 321) * phone);
    } else {
      return String.valueOf(accountId);
    }
  }

  /**
   * @return an id mixing the phone number and account, may return the accountId unmixed if phone not set
   */
  public static String mixIdWithAccount(String accountId) {
    String phoneNumber = UserRec.getInstance().getPhoneNumber();
    return mixId(phoneNumber, accountId);
  }

  /**
   * Uploads the current push token if one is available
   */
  public static void uploadPushToken() {
    final String pushToken = FirebaseInstanceId.getInstance().getToken();

    if (AppUtils.isNotEmpty(pushToken)) {
      sendPushRegistration(pushToken);
    }
  }

  public static void sendPushRegistration(final String pushToken) {
    AppUtils.execute2(
      new Runnable() {
        @Override
        public void run() {
          UserRec rec = UserRec.getInstance();
          // The fallback strings "Unknown Android" and "wi-fi Android" stand in for a missing
          // country code and a missing operator name.
          String countryCode = AppUtils.firstNonEmpty(rec.countryCode, "Unknown Android");


          String networkOperator = null;
          final TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
          if (tm != null) {
            networkOperator = tm.getNetworkOperatorName();
          }
          if (!AppUtils.isNotEmpty(networkOperator)) {
            networkOperator = "wi-fi Android";
          }
          String carrier = AppUtils.nullToEmpty(networkOperator);

          String locale = LocaleUtils.normalizeLanguageCode(App.getLocale().toString());

          TimeZone tz = TimeZone.getDefault();
          // The hour part is truncated toward zero, and the minutes are the absolute remainder.
          // For example, +5:30 gives "+05:30", -3:30 gives "-3:30", and 0 gives "0:00".
          long timeZoneHoursOffset = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
          long timeZoneMinutesOffset = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(timeZoneHoursOffset));
          String timeZoneOffset = String.format(Locale.US, timeZoneHoursOffset > 0 ? timeZoneHoursOffset > 9 ? "+%d:%02d": "+0%d:%02d" : "%d:%02d", timeZoneHoursOffset, timeZoneMinutesOffset);

          // The token is sent empty unless the user is verified and the push preference, which
          // defaults to true, allows it.
          String token = "";
          if (rec.verified && App.prefs.getBoolean("user_pushAllowed", true)) {
            token = pushToken;
          }

          // This calls findAccountName directly, so it bypasses the cache in getPrimaryEmail.
          String emailOrPhoneNumber = findAccountName(App.context);

          String deviceId = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);

          XmppManager.sendPushIq(
            emailOrPhoneNumber,
            "android",
            token,
            countryCode,
            locale,
            carrier,
            timeZoneOffset,
            deviceId,
            App.versionCode,
            "firebase");
        }
      }
    );
  }

  public static synchronized String getPrimaryEmail(final Context context) {

    if (cachedAccountName == null) {
      cachedAccountName = findAccountName(context);
    }

    // An empty cached name is returned as null.
    return (AppUtils.isNotEmpty(cachedAccountName)) ? cachedAccountName : null;

  }

  /**
   * Takes the first com.google account and returns the part of its name before '@'. Returns an
   * empty string if there are no such accounts.
   */
  private static String findAccountName(final Context context) {
    String accountName = "";
    final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    final List<String> possibleEmails = new LinkedList<>();

    if (accounts != null) {
      for (Account account : accounts) {
        possibleEmails.add(account.name);
      }
    }

    if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
      accountName = possibleEmails.get(0);
    }

    try {
      accountName = accountName.split("@")[0];
    } catch (PatternSyntaxException e) {
      // Unlikely, but just in case...
    }

    return accountName;
  }

  public static boolean isFemale() {
    UserRec rec = UserRec.getInstance();
    return AppUtils.isNotEmpty(rec.gender) && rec.gender.equals("Female");
  }

  /**
   * The age field takes priority over the birthday.
   */
  public static boolean hasAge() {
    // An empty age field falls back to the birthday. A birthday that is unparsable or in the
    // future gives an empty string, which counts as no age.
    UserRec rec = UserRec.getInstance();
    return AppUtils.isNotEmpty(rec.age) ||
      AppUtils.isNotEmpty(getAgeString(rec.birthday));
  }

  /**
   * Uses the same order as hasAge: the age field first, then the birthday. An unparsable value gives 0.
   */
  public static int getAge() {
    UserRec rec = UserRec.getInstance();
    int age = 0;
    try {
      // An empty age field and an empty or unparsable birthday make the second parse receive "",
      // which throws and leaves age at 0.
      age = AppUtils.isNotEmpty(rec.age) ? Integer.parseInt(rec.age) : Integer.parseInt(getAgeString(rec.birthday));
    } catch (NumberFormatException e) {
      // keep zero
    }
    return age;
  }

  /**
   * The month is zero-based, as in Calendar. The today calendar is reused for the birth date after
   * the current fields are read. A birth day later in the current month, or a later month, lowers
   * the year difference by one; for example, a 20-year gap with the birthday still to come gives
   * 19.
   */
  public static int calculateAge(int yearOfBirth, int monthOfBirth, int dayOfBirth) {
    final GregorianCalendar today = new GregorianCalendar();
    int detYear = today.get(Calendar.YEAR);
    int detMonth = today.get(Calendar.MONTH);
    int detDay = today.get(Calendar.DAY_OF_MONTH);
    today.set(yearOfBirth, monthOfBirth, dayOfBirth);
    detYear -= today.get(Calendar.YEAR);

    if (detMonth < today.get(Calendar.MONTH) ||
      (detMonth == today.get(Calendar.MONTH) && detDay < today.get(Calendar.DAY_OF_MONTH))) {
      detYear--;
    }

    return detYear;
  }

  /**
   * Expects yyyy-MM-dd input. Returns an empty string for empty, unparsable or future dates.
   */
  public static String getAgeString(String birthdayFieldText) {
    String age = "";

    if (AppUtils.isNotEmpty(birthdayFieldText)) {
      final SimpleDateFormat bdayDateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      final Calendar cal = Calendar.getInstance();
      try {
        cal.setTime(bdayDateParser.parse(birthdayFieldText));
        int detAge = calculateAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (detAge < 0) {
          return "";
        }
        age = Integer.toString(detAge);
      } catch (ParseException | IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {
        // leave age empty
      }
    }
    return age;
  }

  /**
   * Parses yyyy-MM-dd input. The long form uses the locale's medium date style; the short form
   * uses the pattern from the short_date_format resource. Unparsable input gives an empty string.
   */
  public static String formatBirthday(String birthdayDate, boolean longFormat) {
    String formattedString = "";
    Date date;
    try {
      date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthdayDate);
    } catch (ParseException e) {
      return formattedString;
    }
    if (longFormat) {
      final DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, App.getLocale());
      formattedString = dateFormat.format(date);
    } else {
      final DateFormat dateFormat = new SimpleDateFormat(App.context.getResources().getString(R.string.short_date_format), App.getLocale());
      formattedString = dateFormat.format(date);
    }
    return formattedString;
  }

  public static void fetchVcardIfNeeded(Jid jid) {
    // The fetch starts only for valid, non-channel JIDs that have no cached vcard.
    if (jid.valid && !jid.isChannel() && VcardTable.getVcard(jid.toString()) == null) {
      FriendService.startActionForJid("com.solrivia.service.profile.FETCH_VCARD", jid);
    }
  }

  public static boolean shouldShowProfile(ChatRec chat) {
    // Only person chats qualify, and only when the chat is archived or its subscription is FROM or
    // NON.
    return chat.isPerson() && (
      chat.isArchived ||
      ContactRec.SubscriptionStatus.FROM.equals(chat.subscriptionStatus) ||
      ContactRec.SubscriptionStatus.NON.equals(chat.subscriptionStatus));
  }

  public static boolean shouldShowProfileForContact(ContactRec contact) {
    // Returns true only when the roster type matches the UserType constant checked here and the
    // subscription is FROM.
    boolean isSolriviaUser = RosterTable.getUserType(new Jid(contact.jid)) == RosterTable.UserType.SOLRIVIA;
    if (!isSolriviaUser ||
      !ContactRec.SubscriptionStatus.FROM.equals(contact.subscriptionStatus)) {
      return false;
    }
    return true;
  }

  public static void showBlockConfirmDialog(Fragment fragm, Jid jid) {
    Bundle args = new Bundle();
    args.putString("solrivia_param_jid", jid.toString());
    BlockUserDialog dialog = new BlockUserDialog();
    dialog.setArguments(args);
    FragmentManager manager = fragm.getFragmentManager();
    // A detached fragment has no manager, so no dialog is shown. An IllegalStateException from
    // show is reported instead of thrown.
    if (manager != null) {
      try {
        dialog.show(manager, "BlockUserConfirmDialog");
      } catch (IllegalStateException e) {
        Crashlytics.logException(e);
      }
    }
  }

  public static boolean isOwnJid(String jid) throws UserRec.JidNotSetException {
    return jid != null && jid.equals(UserRec.getInstance().getJid());
  }

  public static boolean containsOwnJid(String jid) throws UserRec.JidNotSetException {
    // Unlike isOwnJid, this matches the user's JID anywhere inside the string.
    return jid != null && jid.contains(UserRec.getInstance().getJid());
  }

  public static boolean isOwnContact(ContactRec contact) throws UserRec.JidNotSetException {
    return contact != null && isOwnJid(contact.jid);
  }


  public static boolean isSameContact(Jid jidA, Jid jidB) {
    // Returns true only when jidA is a group whose string contains jidB's localpart.
    return jidB != null && jidB.getLocalpart() != null && jidA != null && jidA.isGroup() && jidA.toString().contains(jidB.getLocalpart());
  }

  public static Jid buildJid(String phoneNumber) {
    // Returns null for an empty phone number; otherwise it adds the domain that FederationUtils
    // gives for that number.
    return AppUtils.isNotEmpty(phoneNumber) ? new Jid(phoneNumber + "@" + FederationUtils.getDomainForPhone(phoneNumber)) : null;
  }

  public static void ensureRosterEntry(Jid jid) {
    // Groups are skipped. Only the first roster match is checked.
    if (!jid.isGroup()) {
      String[] jids = new String[1];
      jids[0] = jid.toString();
      List<ContactRec> recs = RosterTable.getFriendsAndGroups(jids);
      if (recs.isEmpty()) {
        UserVcard vcard = VcardTable.getVcard(jid.toString());
        ContactSummary summary;
        // A missing roster entry gets a friend request built from the cached vcard, or from a
        // vcard fetched with VCardManager if none is cached.
        if (vcard == null) {
          summary = VCardManager.fetchVCard(jid);
        } else {
          summary = VcardTable.toGroupInfo(vcard, jid);
        }
        RosterManager.sendFriendRequest(summary);
      } else if (ContactRec.SubscriptionStatus.NON.equals(recs.get(0).subscriptionStatus)) {
        RosterManager.sendFriendRequest(ContactSummary.fromContact(recs.get(0)));
      } else if (ContactRec.SubscriptionStatus.FROM.equals(recs.get(0).subscriptionStatus)) {
        RosterManager.acceptFriendRequest(ContactSummary.fromContact(recs.get(0)));
      }
    }
  }

  public static ContactRec.SubscriptionStatus getSubscription(Jid jid) {
    String[] jids = new String[1];
    jids[0] = jid.toString();
    List<ContactRec> recsList = RosterTable.getFriendsAndGroups(jids);
    // A JID with no roster entry counts as NON.
    return recsList.isEmpty() ? ContactRec.SubscriptionStatus.NON : recsList.get(0).subscriptionStatus;
  }

  public static void setFavourite(Jid jid, final boolean favourite) {
    setFavouriteById(jid.toString(), favourite);
  }

  public static void setFavouriteById(final String jid, final boolean favourite) {
    // The database update and the analytics event run off the calling thread. The event labels the
    // chat as group, channel or single.
    AppUtils.execute2(new Runnable() {
      @Override
      public void run() {
        RosterTable.setFavorite(jid, favourite);
        Jid jidObj = new Jid(jid);
        Analytics.logEvent2(favourite ? "favorite contact" : "unfavorite contact",
          "chat type", jidObj.isGroup() ? "group" : jidObj.isChannel() ? "channel" : "single");
      }
    });
  }

  public static UserVcard getVCard(String jid) {
    return VcardTable.getVcard(jid);
  }

  public static void detectCountryCode() {
    // Telephony is read only when no country code is stored yet.
    if (AppUtils.isNotEmpty(UserRec.getInstance().countryCode)) {
      // country code already known
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);

      if (telephonyManager == null) {
        Crashlytics.log("No telephony manager on device");
      } else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
        Crashlytics.log("SIM card absent");
      } else {
        // The SIM ISO code is uppercased. It is stored only when it is non-empty, but it is always
        // reported to Crashlytics, with "unknown" when empty.
        String countryCode = AppUtils.nullToEmpty(telephonyManager.getSimCountryIso()).toUpperCase(Locale.ENGLISH);
        Crashlytics.setString("SIM country", AppUtils.isNotEmpty(countryCode) ? countryCode : "unknown");
        if (AppUtils.isNotEmpty(countryCode)) {
          UserRec.getInstance().countryCode = countryCode;
        }
      }
    }
  }
}
