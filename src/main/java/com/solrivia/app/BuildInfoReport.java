/*
 * Builds a multi-line diagnostics text. It starts with the key/value pairs from the raw resource
 * fp, then adds the version code, the installer package, the store version name and, when package
 * info could be read, the first install and last update times. Every entry goes through formatLine
 * as "key: value", and entries are joined by newlines with none at the end. If reading the
 * resource fails, the exception goes to Crashlytics and a failure note is appended after whatever
 * lines were already written.
 */
package com.solrivia.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.android.xmpp.R;

/**
 * BuildInfoReport is a utility for formatting the build metadata used for diagnostics.
 */
public final class BuildInfoReport {
    /**
     * Returns the build metadata that can be reported.
     *
     * @return the build metadata
     */
    public static String buildReport() {
        // Produce a report with all the build details.
        Properties fp = new Properties();

        StringBuilder buffer = new StringBuilder(128);

        PackageManager packageManager = App.context.getPackageManager();
        String packageName = App.context.getPackageName();

        String installer = packageManager.getInstallerPackageName(packageName);
        // A null installer package, which the package manager returns when no installer is
        // recorded, is reported as "manual".
        if (installer == null) {
            installer = "manual";
        }

        // packageInfo stays null if the lookup fails, and the two time lines further down are then
        // left out.
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        }

        try {
            // Read the fingerprint file.
            try (InputStream in = App.context.getResources().openRawResource(R.raw.fp)) {
                fp.load(in);
            }

            // stringPropertyNames returns a set with no defined order, so the order of the
            // fingerprint lines can differ between runs.
            for (String key : fp.stringPropertyNames()) {
                // Replace dashes with spaces in the key
                buffer.append(formatLine(key.replace('-', ' '), fp.getProperty(key))).append('\n');
            }
            buffer.append(formatLine("version code", Integer.toString(App.versionCode))).append('\n');
            buffer.append(formatLine("installed by", installer)).append('\n');
            // No newline follows this entry; the time lines below put theirs in front instead, so
            // the report never ends with a newline.
            buffer.append(formatLine("production version", AppVersion.getStoreVersionName()));

            if (packageInfo != null) {
                Date installTime = new Date(packageInfo.firstInstallTime);
                Date updateTime = new Date(packageInfo.lastUpdateTime);
                buffer.append('\n').append(formatLine("first installed", installTime.toString()));
                buffer.append('\n').append(formatLine("last update", updateTime.toString()));
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            // The note is appended after any lines already in the buffer, so partial output is
            // kept.
            buffer.append("Failed to read build details");
        }

        return buffer.toString();
    }

    /**
     * Locale.US keeps the format independent of the device language, for example ("version code",
     * "42") gives "version code: 42".
     */
    private static String formatLine(String key, String value) {
        return String.format(Locale.US, "%s: %s", key, value);
    }
}
