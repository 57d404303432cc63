/*
 * Sends commands to PeopleService and ReactionService as Intents carrying action strings and
 * extras. It also reads community flags from the "DorneRen" shared-preferences file and offers
 * small helpers for the age check and distance text. Each start method fires its Intent through
 * startService and returns without waiting for the service.
 */
package com.solrivia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.profile.UserProfileHelper;

import com.solrivia.service.social.PeopleService;
import com.solrivia.service.social.ReactionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.android.xmpp.R;

public final class CommunityIntents {

  /**
   * Asks PeopleService to delete the people.
   */
  public static void deletePeople(Context context) {
    Intent intent = new Intent(context, PeopleService.class);
    intent.setAction("com.solrivia.intent.action.DELETE_PEOPLE");
    context.startService(intent);
  }

  public static boolean isCommunityEnabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("DorneRen",
        Context.MODE_PRIVATE);
    // Defaults to true when the flag has never been stored.
    return prefs.getBoolean("community_enabled", true);
  }

  public static void setPeopleEnabled(Context context, boolean enable) {
    Intent intent = new Intent(context, PeopleService.class);
    intent.setAction("com.solrivia.intent.action.SET_ENABLED");
    intent.putExtra("com.solrivia.intent.extra.ENABLE", enable);
    context.startService(intent);
  }

  public static boolean hasCommunityFilter(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("DorneRen",
        Context.MODE_PRIVATE);
    // Defaults to false when the flag has never been stored.
    return prefs.getBoolean("community_has_filter", false);
  }

  public static void loadReactionsSummaries(Context context, final String jid) {
    Intent intent = new Intent(context, ReactionService.class);
    intent.setAction("com.solrivia.intent.action.LOAD_REACTIONS_SUMMARIES");
    // Wraps the single jid in a one-element list, since the service reads a list of jids from this
    // extra.
    intent.putStringArrayListExtra("com.solrivia.intent.extra.JIDS",
        new ArrayList<String>() {
      {
        add(jid);
      }
    });
    context.startService(intent);
  }

  public static void startMockUp(Context context) {
    Intent intent = new Intent(context, PeopleService.class);
    intent.setAction("com.solrivia.intent.action.MOCK_UP");
    context.startService(intent);
  }

  public static boolean isBelowApi13() {
    // True when the user profile age is under 13.
    return UserProfileHelper.getAge() < 13;
  }

  public static String formatDistance(Context context, float distanceKms) {
    Resources res = context.getResources();
    Set<String> useKmsCountries = new HashSet<String>(Arrays.asList(new String[] {
        "usa", "mmr", "gbr", "lbr" }));
    // Countries listed in this set, matched by lower-cased ISO3 code, get miles. All others get
    // kilometres.
    boolean useKms = !useKmsCountries
                      .contains(com.solrivia.app.App.getLocale().getISO3Country().toLowerCase(java.util.Locale.US));

    if (useKms) {
      return String.format(com.solrivia.app.App.getLocale(),
        res.getString(R.string.distance_in_kilometers), (int) distanceKms);
    } else {
      // Truncates to whole miles but never shows less than 1: 1 km is 0.62 mi and becomes 1, and
      // 10 km gives 6. The kilometre branch only truncates, so 0.5 km shows as 0.
      int distanceMiles = (int) (distanceKms * 0.621371);
      if (distanceMiles <= 0) {
        distanceMiles = 1;
      }
      return String.format(com.solrivia.app.App.getLocale(),
        res.getString(R.string.distance_in_miles), distanceMiles);
    }
  }
}
