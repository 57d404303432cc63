/*
 * Gathers app-wide helpers: a shared background thread pool and a main-thread Handler for moving
 * work between threads, locale-aware formatting of numbers, dates and phone numbers, string and
 * collection checks, and launchers that open media or profile viewers from a ChatActivity. Most
 * helpers read shared state from App, such as its context, prefs, locale, diagnosticsEnabled and
 * defaultMode. runInBackgroundThenPost joins the two thread paths: work runs on the pool, and its
 * follow-up is then posted to the main looper. clockOffset is the only mutable field.
 * setClockOffset writes it and getElapsedMillis reads it.
 */
package com.solrivia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.profile.Jid;
import app.sync.ChannelSyncTask;

import com.facebook.FacebookSdk;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.ImageViewerFragment;
import com.solrivia.ui.fragment.ProfileImageViewerFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.InputHelper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utilities that can be used from all parts of the application.
 *
 */
public final class AppUtils {

  /**
   * Bound to the main looper, so every Runnable posted through it runs on the UI thread, whichever
   * thread posts it.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Base time in wall-clock milliseconds that getElapsedMillis subtracts from the current time.
   */
  private static long clockOffset = 0;
  private static final int cpuCount = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 CPUs the pool keeps 9 core threads and can grow to 41 (10 * 4 + 1).
   */
  private static final int corePoolSize = cpuCount * 2 + 1;
  private static final int maxPoolSize = 10 * cpuCount + 1;
  /**
   * Numbers threads 1, 2, 3 and so on, so each pool thread has a distinct name in thread dumps.
   * The AtomicInteger keeps the ids unique when threads are created concurrently.
   */
  private static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger nextId = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, "bigpool-asynctask-" + nextId.getAndIncrement());
    }
  };
  /**
   * A ThreadPoolExecutor only starts threads beyond the core size once this queue holds 256 tasks.
   * With the queue full and all maxPoolSize threads busy, execute throws
   * RejectedExecutionException.
   */
  private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(256);
  /**
   * Threads above the core size are retired after 1 second idle. The declared type is Executor,
   * but the instance is an ExecutorService, which submitTask relies on.
   */
  public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1,
      TimeUnit.SECONDS, workQueue, threadFactory);

  public static String nullToEmpty(String v) {
    return (v == null) ? "" : v;
  }

  /**
   * Sleeps for at least sleepTime ms even if interrupted: each wake-up measures the real time
   * passed with the monotonic nanoTime and sleeps again for the remainder. For example, with 100
   * ms requested and an interrupt at 30 ms, it sleeps a further 70 ms. The interrupt is absorbed
   * rather than passed on.
   */
  public static void sleepMillis(long sleepTime) {
    long start = System.nanoTime();
    long remainingTime = sleepTime;

    while (remainingTime > 0) {
      try {
        Thread.sleep(remainingTime);
      } catch (InterruptedException e) {
        // keep sleeping until the full time has passed
      }
      long now = System.nanoTime();
      long elapsedMillis = (now - start) / 1000000;
      remainingTime = sleepTime - elapsedMillis;
    }
  }

  public static void setClockOffset(long offset) {
    clockOffset = offset;
  }

  /**
   * Returns milliseconds since clockOffset. When the offset lies in the future it is pulled back
   * to now, so the result is never negative. For example, an offset of now + 5000 becomes now and
   * the result is 0.
   */
  public static long getElapsedMillis() {
    final long now = System.currentTimeMillis();
    if (clockOffset > now) {
      clockOffset = now;
    }
    return now - clockOffset;
  }

  /**
   * Records the installed versionCode under "latestRunAppVersion" whenever it is higher than the
   * stored one. Contacts are re-synced only when a previous version was recorded (value > 0), so a
   * first run saves the version without syncing. A later run after an update, say from 41 to 42,
   * triggers syncContacts.
   */
  public static void checkAppUpgrade() {
    try {
      PackageManager pm = App.context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(App.context.getPackageName(), 0);
      int lastRunVersion = App.prefs.getInt("latestRunAppVersion", 0);

      if (packageInfo.versionCode > lastRunVersion) {
        Editor editor = App.prefs.edit();
        editor.putInt("latestRunAppVersion", packageInfo.versionCode);
        editor.apply();
        if (lastRunVersion > 0) {
          VCardManager.syncContacts();
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.toString();
    }
  }

  /**
   * Starts a ChannelSyncTask on every call until the "channels_synced" preference is true.
   */
  public static void syncChannels() {
    if (!App.prefs.getBoolean("channels_synced", false)) {
      new ChannelSyncTask().execute();
    }
  }

  // rtl support
  public static String formatRtl(String str, String... args) {
    if (App.diagnosticsEnabled) {
      str = "\u200f" + str;
    } else {
      str = "\u200e" + str;
    }
    return String.format(App.getLocale(), str, (Object[]) args);
  }

  /**
   * Avoids repeating the brand when the model already starts with it (case-sensitive). For
   * example, manufacturer "google" and model "Pixel" give "Google Pixel".
   */
  static String deviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    }
    return capitalize(manufacturer) + " " + model;
  }

  /**
   * Upper-cases only the first character and leaves the rest unchanged. Null or empty input gives
   * "".
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  public static String formatPhoneNumber(String phoneNumber) {
    if (phoneNumber == null) {
      return "";
    }

    // With a null region, PhoneNumberUtil only parses numbers in international form, so a missing
    // "+" is added first. When parsing fails, phoneNumber keeps its original text, without the
    // added plus.
    String withPlus = phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber;
    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    try {
      phoneNumber = phoneUtil.format(phoneUtil.parse(withPlus, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    } catch (NumberParseException e) {
      new StringBuilder("Failed to parse a phonenumber: ").append(e.getMessage());
    }

    // In diagnostics mode the number is wrapped with a left-to-right mark so its digits keep their
    // order inside right-to-left text.
    if (App.diagnosticsEnabled) {
      return String.format(Locale.US, "\u200e%s", phoneNumber);
    }

    return phoneNumber;
  }

  /**
   * Parses the fixed US-locale pattern "yyyy/MM/dd, HH:mm:ss" and re-renders it as a FULL date in
   * the app locale. Input that does not match gives defaultValue.
   */
  public static String formatDate(String input, String defaultValue) {
    try {
      SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US);
      Date d = df.parse(input);

      DateFormat df_out = SimpleDateFormat.getDateInstance(
          SimpleDateFormat.FULL, App.getLocale());
      return df_out.format(d);
    } catch (ParseException exception) {
      return defaultValue;
    }
  }

  /**
   * Same input pattern as formatDate, but renders only a SHORT time in the app locale.
   */
  public static String formatTime(String input, String defaultValue) {
    try {
      SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US);
      Date d = df.parse(input);
      DateFormat df_out = SimpleDateFormat.getTimeInstance(
          SimpleDateFormat.SHORT, App.getLocale());
      return df_out.format(d);
    } catch (ParseException exception) {
      return defaultValue;
    }
  }

  public static String formatInt(int i) {
    return String.format(App.getLocale(), "%d", i);
  }

  /**
   * Renders whole seconds plus hundredths, truncated. For example, 12345 ms gives 12 s and 345 /
   * 10 = 34, so "12.34".
   */
  public static String formatSeconds(long millis) {
    int seconds = (int) (millis / 1000);
    int ms = (int) (millis % 1000) / 10;
    return seconds + "." + String.format(Locale.US, "%02d", ms);
  }

  public static String formatLong(long i) {
    return String.format(App.getLocale(), "%d", i);
  }

  /**
   * Returns "" for null, empty or non-integer input (including values outside the int range).
   * Otherwise it re-renders the integer with the app locale's digits.
   */
  public static String formatNumberOrEmpty(String i) {
    String returnValue = "";
    if (isNotEmpty(i)) {
      try {
        int number = Integer.parseInt(i);
        returnValue = String.format(App.getLocale(), "%d", number);
      } catch (NumberFormatException e) {
        new StringBuilder("Could not parse number '").append(i).append('\'');
      }
    }
    return returnValue;
  }

  /**
   * The cast truncates toward zero: at density 1.5, 3 dp is 4.5 px and returns 4.
   */
  public static int dpToPx(int dp) {
    DisplayMetrics displayMetrics = App.context.getResources().getDisplayMetrics();
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
  }

  /**
   * Produces "Android/<phone number>/<current epoch millis>", so the value changes on every call.
   */
  public static String userAgent() {
    String username = UserRec.getInstance().getPhoneNumber();
    long timestamp = new Date().getTime();
    return "Android/" + username + '/' + timestamp;
  }

  /**
   * Opens the viewer only when the resolver returns a non-null image for the jid, meaning
   * something other than the default. open_avatar picks the avatar resolver when true and the
   * cover resolver when false. The keyboard is hidden first so it does not cover the fragment.
   */
  private static void openAvatarView(ChatActivity parentActivity,
      Jid jid,
      boolean open_avatar) {
    if (null == parentActivity)
      return;
    InputHelper.hideKeyboard(parentActivity);
    boolean isDefault = false;
    if (open_avatar) {
      AvatarUtils au = AvatarUtils.getInstance();
      if (null == au.resolveAvatar(jid.toString(), false, null))
        isDefault = true;
    } else {
      CoverLoader cl = CoverLoader.getInstance();
      if (null == cl.resolveCoverRequest(jid.toString(), false, null))
        isDefault = true;
    }
    if (!isDefault) {
      ProfileImageViewerFragment fragment = ProfileImageViewerFragment.newInstance(jid, open_avatar);
      parentActivity.addFragment(fragment, true);
    }
  }

  public static void openVideo(Activity activity, String path) {
    if (null == activity)
      return;
    if (null == path)
      return;
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
    activity.startActivity(intent);
  }

  public static void openAttachment(ChatActivity ca, MessageRec message) {
    switch (App.defaultMode) {
    case App.StateValues.FIRST:
      String mediaUrl = message.mediaUrl;
      if (null == ca)
        return;
      InputHelper.hideKeyboard(ca);
      ImageViewerFragment fragment = ImageViewerFragment.newInstance(mediaUrl);
      ca.addFragment(fragment, true);
      break;
    case App.StateValues.SECOND:
      mediaUrl = message.mediaUrl;
      if (null == ca)
        return;
      if (null == mediaUrl)
        return;
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(mediaUrl)), "image/*");
      ca.startActivity(intent);
      break;
    }
  }

  public static void openSenderProfile(ChatActivity parentActivity, String from) {
    // Passes true, so this opens the avatar viewer.
    openAvatarView(parentActivity, new Jid(from), true);
  }

  public static void openSenderAvatar(ChatActivity parentActivity, String from) {
    // Passes false, so this checks and opens the cover, not the avatar.
    openAvatarView(parentActivity, new Jid(from), false);
  }

  /**
   * Returns the first argument that is neither null nor "", or null when there is none.
   */
  public static String firstNonEmpty(String... texts) {
      for(String text : texts) {
          if(isNotEmpty(text))
              return text;
      }
      return null;
  }

  public static boolean isNotEmpty(String text) {
      return text != null && !text.isEmpty();
  }

  /**
   * Unlike isNotEmpty, whitespace-only text such as "  " counts as empty here.
   */
  public static boolean isNotBlank(String text) {
      return text != null && !text.trim().isEmpty();
  }

  public static boolean isCollectionNotEmpty(Collection<?> collection) { return collection != null && !collection.isEmpty(); }

  public static int sizeOrZero(Collection collection) {
    return null == collection ? 0 : collection.size();
  }

  public static interface Filter<T> {
    boolean accept(T value);
  }

  /**
   * Removes in place every element the filter rejects, through the iterator, so the collection's
   * iterator must support remove.
   */
  public static <T> void filter(Collection<T> collection, Filter<T> filter) {
    Iterator<T> iter = collection.iterator();
    while (iter.hasNext()) {
      if (! filter.accept(iter.next())) {
        iter.remove();
      }
    }
  }

  public static void stubOne() {
  }

  public static void stubTwo() {
  }

  /**
   * Returns 0 when the package cannot be found.
   */
  public static int getVersionCode() {
    int v = 0;
    try {
      v = App.context.getPackageManager()
        .getPackageInfo(App.context.getPackageName(), 0)
        .versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // version stays 0
    }
    return v;
  }

  public static void openUrl(android.app.Fragment fragment, String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    fragment.startActivity(i);
  }

  public static void registerSubscriber(Object object) {
    // EventBus.register throws if the object is already registered, so the check makes repeated
    // calls harmless. unregisterSubscriber guards the opposite case in the same way.
    if (! EventBus.getDefault().isRegistered(object)) {
      EventBus.getDefault().register(object);
    }
  }

  public static void unregisterSubscriber(Object object) {
    if (EventBus.getDefault().isRegistered(object)) {
      EventBus.getDefault().unregister(object);
    }
  }

  public static void saveLatestConversationJid(String jid) {
    App.prefs.edit().putString("latestConversationJid", jid).apply();
  }

  public static void clearLatestConversationJid() {
    App.prefs.edit().remove("latestConversationJid").apply();
  }

  /**
   * Gets the jid of the latest opened chat while the app is visible.
   *
   * @return The jid of the chat, or null.
   */
  public static String getLatestConversationJid() {
    // A stored jid is hidden whenever the app is not visible, even though the preference still
    // holds it.
    if (App.isVisible()) {
      final String jid = App.prefs.getString("latestConversationJid", null);
      if (jid != null) {
        return jid;
      }
    }
    return null;
  }

  public static void postToMainThread(Runnable runnable) {
    mainHandler.post(runnable);
  }

  /**
   * A delay of zero or less posts the task right away instead of scheduling it.
   */
  public static void postDelayed(Runnable runnable, int delayMillis) {
    if (delayMillis > 0) {
      mainHandler.postDelayed(runnable, delayMillis);
    } else {
      postToMainThread(runnable);
    }
  }

  public static void execute2(Runnable runnable) {
    executor.execute(runnable);
  }

  public static Future<?> submitTask(Runnable task) {
    // The cast holds because executor is a ThreadPoolExecutor. The Future lets callers wait for or
    // cancel the task.
    return ((ExecutorService) executor).submit(task);
  }

  /**
   * The foreground runnable is posted only after the background runnable returns normally. If
   * background throws, foreground never runs.
   */
  public static void runInBackgroundThenPost(final Runnable background, final Runnable foreground) {
    execute2(new Runnable() {
      @Override
      public void run() {
        background.run();
        postToMainThread(foreground);
      }
    });
  }

  public static boolean isNonZero(final int value) {
    return 0 != value;
  }

  /**
   * Replaces the five XML special characters with entities, so "a<b&c" becomes "a&lt;b&amp;c".
   * Null text throws NullPointerException at length().
   */
  public static String escapeXml(String text) {
    StringBuilder builder = new StringBuilder();
    final int length = text.length();
    for (int i = 0; i < length; ++i) {
      char c = text.charAt(i);
      switch (c) {
        case '"' :
          builder.append("&quot;");
          break;
        case '<' :
          builder.append("&lt;");
          break;
        case '&' :
          builder.append("&amp;");
          break;
        case '\'' :
          builder.append("&apos;");
          break;
        case '>' :
          builder.append("&gt;");
          break;
        default:
          builder.append(c);
      }
    }
    return builder.toString();
  }

  public static String lineSeparator() {
    return System.getProperty("line.separator");
  }

  public static void logCallSite(String tag, String message) {
    logStackTrace(new Exception(), tag, message);
  }

  public static void logStackTrace(Throwable t, String tag, String message) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    tag += '(' + message + ')';
    message = "Called from " + sw.toString();
  }

  public static void initFacebook() {
    // The isInitialized check ensures the app id and SDK are set up only once per process.
    if(!FacebookSdk.isInitialized()) {
      FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
      FacebookSdk.sdkInitialize(App.context);
    }
  }
}
