package com.solrivia.ui.util;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import app.profile.ChangeNotifier;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import org.apache.android.xmpp.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Badges on the settings and "me" tiles: a "new" badge for each feature the user has not opened
 * yet (BadgeType), and the count of unread news (SectionId.NEWS). The state is kept in the app
 * preferences; listeners hear of every change on the main thread.
 */
public final class NoticeBadges {

  /** Features that carry a "new" badge until their screen has been opened. */
  public enum BadgeType {
    PASSCODE(R.id.account), CHAT_BACKGROUND(R.id.theme_and_font), FONT_SIZE(R.id.theme_and_font),
    VIBRATION(R.id.notification);

    /** The settings tile that leads to the feature. */
    final int tileId;

    BadgeType(int tileId) {
      this.tileId = tileId;
    }
  }

  /** PRIMARY: the settings tiles; NEWS: the notices tile. */
  public enum SectionId {
    PRIMARY, NEWS
  }

  private static final String SEEN_PREFIX = "badge_seen_";
  private static final String NEWS_COUNT = "badge_news_count";

  private static final List<ChangeNotifier.ChangeListener> listeners = new CopyOnWriteArrayList<>();

  private NoticeBadges() {
  }

  public static boolean isSeen(BadgeType type) {
    return App.prefs.getBoolean(SEEN_PREFIX + type.name(), false);
  }

  public static void markSeen(BadgeType type) {
    if (!isSeen(type)) {
      App.prefs.edit().putBoolean(SEEN_PREFIX + type.name(), true).apply();
      notifyListeners();
    }
  }

  /** A fresh install has nothing new to show. */
  public static void markAllSeen() {
    for (BadgeType type : BadgeType.values()) {
      App.prefs.edit().putBoolean(SEEN_PREFIX + type.name(), true).apply();
    }
    notifyListeners();
  }

  /** Stores the count of the section; only NEWS keeps a count of its own. */
  public static void setNoticeState(SectionId section, int count) {
    if (section == SectionId.NEWS) {
      App.prefs.edit().putInt(NEWS_COUNT, Math.max(0, count)).apply();
      notifyListeners();
    }
  }

  /** The view ids of the tiles that show the section's badges. */
  public static int[] sectionIds(SectionId section) {
    if (section == SectionId.NEWS) {
      return new int[] { R.id.notices };
    }
    return new int[] { R.id.notification, R.id.account, R.id.theme_and_font };
  }

  private static int count(SectionId section, int viewId) {
    if (section == SectionId.NEWS) {
      return App.prefs.getInt(NEWS_COUNT, 0);
    }
    int count = 0;
    for (BadgeType type : BadgeType.values()) {
      if ((viewId == 0 || type.tileId == viewId) && !isSeen(type)) {
        count++;
      }
    }
    return count;
  }

  /** The badge text of one tile of the section; empty when there is nothing new. */
  public static String countTextFor(SectionId section, int viewId) {
    int count = count(section, viewId);
    return count > 0 ? AppUtils.formatInt(count) : "";
  }

  /** The badge text of the whole section; empty when there is nothing new. */
  public static String countText(SectionId section) {
    return countTextFor(section, 0);
  }

  public static void updateBadgeVisibility(ImageView badge, BadgeType type) {
    badge.setVisibility(isSeen(type) ? View.GONE : View.VISIBLE);
    tintBadge(badge);
  }

  /** Colours a badge's background image with the theme colour. */
  public static void tintBackground(ImageView badge) {
    if (badge != null) {
      badge.setColorFilter(ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
    }
  }

  public static void tintBadge(ImageView badge) {
    tintBackground(badge);
  }

  public static void addListener(ChangeNotifier.ChangeListener listener) {
    listeners.add(listener);
  }

  public static void removeListener(ChangeNotifier.ChangeListener listener) {
    listeners.remove(listener);
  }

  private static void notifyListeners() {
    AppUtils.postToMainThread(new Runnable() {
      @Override
      public void run() {
        for (ChangeNotifier.ChangeListener listener : listeners) {
          listener.onChanged();
        }
      }
    });
  }
}
