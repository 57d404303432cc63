/*
 * Compares app versions by the first three digits of their integer version code, so codes that
 * share those digits rank equal. Codes below 1000 count as invalid and compare equal to anything.
 * Static helpers build one AppVersion from App.versionCode and another from the "store_version"
 * preference, so the installed build can be checked against the store version and the store
 * version named.
 */
package com.solrivia.app;

public final class AppVersion implements Comparable<AppVersion> {
  public final int versionCode;

  public AppVersion(int code) {
    this.versionCode = code;
  }

  /**
   * Returns 0 when either code is invalid. Otherwise it subtracts the three-digit prefixes: 1234
   * against 1250 gives 123 - 125 = -2.
   */
  public int compareTo(AppVersion that) {
    final int EQUAL = 0;
    if (!this.isValidCode() || !that.isValidCode()) {
      return EQUAL;
    }
    return threeDigit(this.versionCode) - threeDigit(that.versionCode);
  }

  public boolean isValidCode() {
    return versionCode >= 1000;
  }

  private String formatVersionName() {
    if (!isValidCode()) {
      return "";
    }
    CharSequence code = Integer.toString(versionCode);
    // Shows the first three digits separated by dots, so 1234 becomes "1.2.3".
    return code.charAt(0) + "." + code.charAt(1) + "." + code.charAt(2);
  }

  public static boolean isUpdateAvailable() {
    return localVersion().isValidCode() &&
      storeVersion().isValidCode() &&
      threeDigit(localVersion().versionCode) < threeDigit(getStoreVersionCode());
  }

  /**
   * Keeps the leading three digits. Callers check isValidCode first, which ensures at least four
   * digits, so substring cannot fail.
   */
  private static int threeDigit(int code) {
    return Integer.parseInt(Integer.toString(code).substring(0, 3));
  }

  private static AppVersion localVersion() {
    return new AppVersion(App.versionCode);
  }

  public static int getStoreVersionCode() {
    return App.prefs.getInt("store_version", 0);
  }

  public static AppVersion storeVersion() {
    return new AppVersion(getStoreVersionCode());
  }

  public static String getStoreVersionName() {
    return storeVersion().formatVersionName();
  }

  @Override
  public String toString() {
    return "[Version code=" + versionCode + " name=" + formatVersionName() + "]";
  }
}
