/*
 * Appends timestamped key/value audit lines to a file under the app's external files directory, or
 * under internal storage when external storage is unavailable. One lazily created shared instance
 * holds the volatile enabled flag that log() checks before it formats anything. setEnabled changes
 * that flag on a background task, so calls made right after it may still see the old value.
 * writeLine is synchronized, so lines from different threads do not interleave in the file.
 */
package app.diagnostics;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AuditLog {

  private static AuditLog instance = null;

  public volatile boolean enabled = false;

  /**
   * Creating the audit folder here lets writeLine open the file in append mode without checking
   * that the folder exists.
   */
  private AuditLog() {
    String logDir = getLogDirectory() + "/audit/";
    File dirs = new File(logDir);
    dirs.mkdirs();
  }

  public synchronized static AuditLog getInstance() {
    if (instance == null) {
      instance = new AuditLog();
    }
    return instance;
  }

  public static void setEnabled(final boolean enabled) {
    AppUtils.execute2(new Runnable() {
      public void run() {
        getInstance().enabled = enabled;
      }
    });
  }

  /**
   * Returns the external files directory when it is available; a null result or a RuntimeException
   * (which is reported) falls back to the internal files directory.
   */
  private static String getLogDirectory() {
    try {
      File ret = App.context.getExternalFilesDir(null);
      if (ret != null) {
        return ret.getAbsolutePath();
      }
    } catch (RuntimeException e) {
      Crashlytics.logException(e);
    }
    return App.context.getFilesDir().getAbsolutePath();
  }

  public static File getLogFile() {
    return new File(getLogDirectory() + "/audit/audit.log");
  }

  /**
   * The msg values must come in key, value pairs. For example, log("INFO", "op", "send", "id",
   * "7") writes "[time] INFO op='send' id='7'".
   */
  public static void log(final String level, final String... msg) {
    final AuditLog log = getInstance();
    if (log.enabled) {
      final String time = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.US).format(new Date());
      final StringBuilder params = new StringBuilder();
      for (int i = 0; i < msg.length; i += 2) {
        if (i > 0) {
          params.append(' ');
        }
        params.append(String.format(Locale.US, "%s='%s'", msg[i], msg[i + 1]));
      }
      log.writeLine(String.format(Locale.US, "[%s] %s %s", time, level, params));
    }
  }

  /**
   * Each call opens the file in append mode and closes it in the finally block. A failed write
   * drops that line.
   */
  private synchronized void writeLine(final String line) {
    try {
      BufferedWriter file = new BufferedWriter(new FileWriter(getLogFile(), true));
      try {
        file.append(line);
        file.newLine();
      } finally {
        file.close();
      }
    } catch (IOException e) {
      // write failures are ignored
    }
  }

}
