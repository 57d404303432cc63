/*
 * Broadcast receiver driven by a repeating alarm; each firing asks StorageManager to poll vCards.
 * schedulePoll and cancelPoll build identical PendingIntents, so cancelling stops the schedule.
 */
package com.dorneren.xmpp.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VCardPollManager  extends BroadcastReceiver {

    public void schedulePoll(Context context){
        try{
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, VCardPollManager.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // RTC_WAKEUP can wake the device. The 3000 ms interval is the requested period, and
            // Android may deliver repeating alarms less often.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pendingIntent); // check every 3 seconds
        }catch(Exception e){

        }

    }
    public void cancelPoll(Context context){
        try {
            Intent intent = new Intent(context, VCardPollManager.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }catch (Exception e){

        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {

           // Runs on the receiver's thread at each alarm, with no checks on connection or
           // visibility.
           StorageManager.getInstance().pollVCards();

    }
}
