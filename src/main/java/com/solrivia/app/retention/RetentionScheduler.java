/*
 * Picks the next retention reminder from the time since registration and sets a wakeup alarm for
 * it. The chosen name goes to "next_retention_item_name", which RetentionMessageAlarmReceiver
 * reads when the alarm fires before calling scheduleNextReminder again. Nothing is scheduled when
 * no registration time is stored, when eight days or more have passed, or when the candidate was
 * already shown.
 */
package com.solrivia.app.retention;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.solrivia.app.App;

public final class RetentionScheduler {
    public static void scheduleNextReminder() {
        long registrationTime = App.prefs.getLong("registered_time", 0);

        RetentionItem next = null;

        if (registrationTime > 0) {
            long registeredTime = App.prefs.getLong("registered_time", 0);

            if (registeredTime > 0) {
                long timeDiff = System.currentTimeMillis() - registeredTime;
                RetentionItem candidate = null;

                if (timeDiff >= 0) {
                    // Example: 2 hours after registration, ONE_HOUR is no longer ahead but 1 h <=
                    // 2 h < 1 day, so ONE_DAY is chosen; 30 minutes after registration gives
                    // ONE_HOUR on the first test.
                    for (int i = 0; i < RetentionItem.values().length - 1; i++) {
                        RetentionItem curr = RetentionItem.values()[i];
                        RetentionItem nextNext = RetentionItem.values()[i + 1];

                        if (timeDiff < curr.intervalMillis) {
                            candidate = curr;
                            break;
                        } else if (curr.intervalMillis <= timeDiff && timeDiff < nextNext.intervalMillis) {
                            candidate = nextNext;
                            break;
                        }
                    }
                }

                // Skip an item whose message was already shown
                if (candidate != null && !App.prefs.getBoolean(RetentionItem.prefKey(candidate), false)) {
                    next = candidate;
                }
            }

            if (next != null) {
                AlarmManager alarmManager = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(App.context, RetentionMessageAlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(App.context, 0, intent, 0);

                // Converts the wall-clock due time into the elapsed-realtime clock: registered 2
                // hours ago with ONE_DAY next, the alarm fires 22 hours from now.
                long erroredDiff = System.currentTimeMillis() - registrationTime;
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() - erroredDiff + next.intervalMillis, pendingIntent);

                App.prefs.edit().putString("next_retention_item_name", next.name()).apply();
            }
        }
    }
}
