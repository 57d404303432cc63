/*
 * Profile name helpers: saving a new name to the user record and checking it against 2 to 18
 * characters, the same bounds the counter uses.
 */
package com.solrivia.ui.util;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import analytics.Analytics;
import app.chat.model.UserRec;

public final class ProfileNameHelper {

  public static void saveName(String text) {  
    Analytics.logEvent2("modify profile", "field", "name");
    
    UserRec me = UserRec.getInstance();
    me.name = text;
    me.vcardStatus = 2;
    me.reloadProfile();
  }

  public static void attachNameLimit(Activity a, EditText e, TextView tv, Button b) {
    InputHelper.attachCharacterCounter(a, e, tv, b, 18, 2);
  }

  /**
   * Counts raw characters, while the counter counts trimmed ones.
   */
  public static boolean isValidName(String name) {
    return name != null
        && name.length() >= 2
        && name.length() <= 18;
  }
}
