/*
 * Shows a server-down alert whose OK button exits the app through App.exitApp for the given
 * ChatActivity. A failure to show is logged to Crashlytics.
 */
package com.solrivia.ui.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;

import org.apache.android.xmpp.R;

public final class ServerDownRunnable implements Runnable {

  final ChatActivity activity;

  public ServerDownRunnable(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.server_down_header);
    builder.setMessage(R.string.server_down_msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Only the OK button exits. Cancelling the dialog by other means leaves the app
            // running.
            App.exitApp(activity);
          }

        });

    AlertDialog alert = builder.create();
    try {
      alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

}
