package com.solrivia.ui.util;

import android.app.Activity;
import android.content.Intent;

import com.solrivia.ui.activity.ChatActivity;

/**
 * Opens the main screen at the end of a sign-up flow.
 */
public final class ChatLauncher {

  private ChatLauncher() {
  }

  /**
   * Starts ChatActivity as the only activity of a new task and finishes the caller. A null
   * activity (a detached fragment) does nothing.
   */
  public static void startChatAndFinish(Activity activity) {
    if (activity == null) {
      return;
    }
    Intent intent = new Intent(activity, ChatActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(intent);
    activity.finish();
  }
}
