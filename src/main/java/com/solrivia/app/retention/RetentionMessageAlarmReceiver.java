/*
 * Shows the pending retention reminder when its alarm fires, then chains the next one. Inside
 * AppUtils.execute2 it reads the item stored by RetentionScheduler and posts its message as a
 * notification tagged for RetentionItemParser. It then marks the item shown, clears the stored
 * name and schedules again.
 */
package com.solrivia.app.retention;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.profile.AccountJid;

public class RetentionMessageAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppUtils.execute2(new Runnable() {
            @Override
            public void run() {
                String retentionItemName = App.prefs.getString("next_retention_item_name", "");
                RetentionItem item = retentionItemName.isEmpty() ? null : RetentionItem.valueOf(retentionItemName);

                if (item != null) {
                    final String message = App.context.getString(item.variant().messageId());

                    if (!message.isEmpty()) {
                        AccountJid.showNotification(message, 0, "retention-message-" + item.name());
                    }

                    // The shown flag is set even when the message is empty, so the scheduler will
                    // not pick this item again.
                    App.prefs.edit()
                            .putBoolean(RetentionItem.prefKey(item), true)
                            .remove("next_retention_item_name")
                            .apply();
                }

                RetentionScheduler.scheduleNextReminder();
            }
        });
    }
}
