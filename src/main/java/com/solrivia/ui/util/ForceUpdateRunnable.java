package com.solrivia.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.PlayStoreLinks;

import org.apache.android.xmpp.R;

/**
 * This class is responsible for showing a dialog informing the user that a forced update needs to
 * take place for the app to continue to function as expected.
 */
public final class ForceUpdateRunnable implements Runnable {

  /**
   * Shows a dialog on this activity that the user can only leave by going to the store.
   */
  final Activity activity;

  public ForceUpdateRunnable(Activity activity) {
    this.activity = activity;
  }

  public void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.force_update_header);
    String message = App.context.getString(R.string.force_update_message);
    builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

            Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(PlayStoreLinks.getPlayStoreUrl()));
            // Opens the store page, then finishes the activity so it cannot be used without
            // updating.
            activity.startActivity(intent);
            activity.finish();

          }
        });
    AlertDialog alert = builder.create();
    alert.setCanceledOnTouchOutside(false);
    try {
      alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

}
