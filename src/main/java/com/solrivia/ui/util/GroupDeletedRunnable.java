/*
 * Shows an alert saying a group was deleted. The group name is put into a message template, or a
 * generic group label is used when the name is blank. The OK button only closes the dialog.
 */
package com.solrivia.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import org.apache.android.xmpp.R;

public final class GroupDeletedRunnable implements Runnable {

  final Activity activity;
  final String groupName;

  public GroupDeletedRunnable(Activity activity, String groupName) {
    this.activity = activity;
    this.groupName = groupName;
  }

  @Override
  public void run() {
    // The literal "%s" in the template is replaced, not formatted. A null or blank name becomes
    // the generic group label.
    String groupDeleteMessage =
        activity.getString(R.string.group_deleted_detail).replace("%s",
            AppUtils.isNotBlank(groupName) ? groupName : App.context.getString(R.string.solrivia_group));
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.group_deleted_title);
    builder.setMessage(groupDeleteMessage)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
    AlertDialog alert = builder.create();
    // A failed show, for example on an activity that is already gone, is logged instead of thrown.
    try {
    alert.show();
    } catch (IllegalStateException e) {
      Crashlytics.logException(e);
    }
  }

}
