/*
 * Keyboard and text-input helpers for activities and edit texts, plus routing when a chat
 * notification is opened. The keyboard methods share one path: get the InputMethodManager, check
 * isActive, then hide through a view's window token. The character counter ties an EditText to a
 * counter label and a submit button.
 */
package com.solrivia.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;

import app.database.RosterTable;
import app.diagnostics.AuditLog;
import org.apache.android.xmpp.R;
import app.profile.Jid;

public final class InputHelper {

  /**
   * Logs the open and clears the back stack first. A sender that is a user and a valid friend gets
   * a profile only when a contact exists, and otherwise nothing more happens; any other sender
   * opens the conversation, with sound as given.
   */
  public static void openChatFromNotification(final ChatActivity chatActivity, String userName, boolean sound) {
    AuditLog.log("notification-opened-by-user", "senderJid", userName);
    chatActivity.clearBackStack(false);
    Jid jid = new Jid(userName);
    if(jid.isUser() && RosterTable.isValidFriend(userName)) {
      if(RosterTable.contactExists(userName)) {
        ChatNavigator.openProfile(chatActivity, userName, ChatNavigator.OpenSource.PUSH_FROM_UNKNOWN_CONTACT);
      }
    } else {
      ChatNavigator.openConversationWithSound(chatActivity, new Jid(userName), true, sound);
    }
  }

  public static void hideKeyboardFromView(Activity activity, View view) {
    final InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    if(keyboard.isActive()) {
      IBinder windowToken = view.getWindowToken();
      // A view that isn't attached to a window has no token, and then nothing is hidden.
      if(windowToken != null) {
        keyboard.hideSoftInputFromWindow(windowToken, 0);
      }
    }
  }

  public static void hideKeyboard(Activity activity) {
    // Hiding the keyboard can throw; report it instead of crashing
    try {
      if (activity != null) {
        final InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (keyboard.isActive()) {
          // Without a focused view there is no window token to hide from, so the call ends here.
          View view = activity.getCurrentFocus();
          if(view != null) {
            hideKeyboardFromView(activity, view);
          }
        }
      }
    } catch(RuntimeException e) {
      Crashlytics.logException(e);
    }
  }

  public static boolean isKeyboardShown(Activity activity) {
    // A null activity counts as no keyboard shown.
    if(activity == null) {
      return false;
    } else {
      final InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      return (keyboard.isActive());
    }
  }

  /**
   * Sets the maximum length of the edit text.
   */
  public static void setMaxLength(EditText widget, int length) {
    // Replaces every filter already on the widget, not only an earlier length filter.
    widget.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
  }
  
  /**
   * Attaches a textwatcher that allows character counting with a minimum character limit
   * @param editText box with text
   * @param textView for counter
   * @param button to set enabled state based on min count
   * @param max support character count
   * @param min enabled button state character count
   */
  public static void attachCharacterCounter(final Context context, final EditText editText, final TextView textView, final Button button, final int max, final int min) {
    TextWatcher textWatchListener = new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {}
      
      @Override
      public void afterTextChanged(Editable s) {
        textView.setText(context.getString(R.string.text_count_current_and_max
            , AppUtils.formatInt(s.toString().trim().length())
            , AppUtils.formatInt(max)));
        // Both the counter and the threshold use the trimmed length: with min 2, "  a " counts 1
        // and keeps the button off. max is only shown, not enforced.
        button.setEnabled(s.toString().trim().length() >= min);
      }
    };
    // The watcher fires only on edits, so the button stays off and the counter blank until the
    // first change, even if the box already holds text.
    button.setEnabled(false);
    editText.addTextChangedListener(textWatchListener);
  }

}
