/*
 * Works out the device year class on a background AsyncTask, stores it in shared preferences under
 * year_class and reports it to Crashlytics; getStoredYearClass reads the stored value, -1 if none.
 */
package com.solrivia.ui.util;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;

import com.facebook.device.yearclass.YearClass;

public final class YearClassHelper {

  public static void fetchYearClassAsync() {
    new YearClassTask().execute();
  }
  
  public static int getStoredYearClass() {
    return App.prefs.getInt("year_class", -1);
  }
  
  private static final class YearClassTask extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... params) {
      int yearClass;
      if (App.prefs.contains("year_class"))
        yearClass = getStoredYearClass();
      else
        yearClass = -1;
      // A stored -1, or a -1 result from YearClass, is recomputed on the next fetch.
      if (yearClass == -1) {
        yearClass = YearClass.get(App.context);
        // apply writes to disk asynchronously; the value is visible to getInt right away.
        App.prefs.edit().putInt("year_class", yearClass).apply();
      }
      new StringBuilder().append("device yearClass: ").append(Integer.toString(yearClass));
      // Sets a custom key on later crash reports.
      Crashlytics.setString("year_class", Integer.toString(yearClass));
      return yearClass;
    }
  }
}
