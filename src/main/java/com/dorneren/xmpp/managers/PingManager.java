/*
 * Broadcast receiver fired by a repeating alarm that sends an XMPP ping IQ to the server and
 * reacts to the result through counters kept on SolriviaApplication. A failed send while the app
 * is visible triggers a reconnect. More than two recorded successes while hidden send a
 * disconnect. More than ten failures in a row while hidden close the chat activity. schedulePing
 * and cancelPing build the same PendingIntent, so the alarm can be cancelled.
 */
package com.dorneren.xmpp.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import org.apache.android.xmpp.ChatActivity;
import org.apache.android.xmpp.SolriviaApplication;
import org.jivesoftware.smack.packet.IQ;

import com.dorneren.common.util.AppConfig;
import com.dorneren.common.util.ErrorLogger;

public class PingManager extends BroadcastReceiver {
    public static boolean pingRunning = false;
    public void schedulePing(Context context){
        try{
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, com.dorneren.xmpp.managers.PingManager.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                // Starts now and repeats every 30000 ms (30 s). Request code 0 and the same
                // explicit intent are used again in cancelPing, so both resolve to the same
                // PendingIntent.
                alarmManager.setRepeating(1, System.currentTimeMillis(), 30000L, pendingIntent);
        }catch(Exception e){

        }

    }
    public void cancelPing(Context context){
        try{
            Intent intent = new Intent(context, com.dorneren.xmpp.managers.PingManager.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }catch(Exception e){

        }

    }
    public void reconnect(Context context){
        try{
            // A CONNECT is sent only when there is no connection or it is not connected, so a ping
            // that fails on a live connection causes no reconnect.
            if(ConnectionManager2.getConnection() == null || !ConnectionManager2.getConnection().isConnected()){
                context.startService(new Intent("com.dorneren.xmpp.action.CONNECT", null, context,
                        MainService.class));
            }
        }catch(Exception e){
            ErrorLogger.error(e);
        }

    }
    public void stopIfBackground(Context context){
        try{
            if(!SolriviaApplication.isActivityVisible()){
                context.startService(new Intent("com.dorneren.xmpp.action.DISCONNECT", null, context,
                        MainService.class));

                // Marks push mode as running once the XMPP connection has been asked to disconnect
                // in the background.
                SharedPreferences.Editor editor = SolriviaApplication.settings.edit();
                editor.putBoolean("ispushrunning", true);
                editor.commit();
            }
        }catch(Exception e){

        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
            Boolean isFailed = false;
            try{
                UUID uniqueKey = UUID.randomUUID();
                IQ iq = new PingIQ(this);
                iq.setPacketID(uniqueKey.toString());
                iq.setTo(AppConfig.serverName);
                iq.setType(IQ.Type.GET);
                SyncManager.getInstance().getConnection().sendPacket(iq);
                // Resetting on success means pingFailCount counts consecutive failures.
                // pingSuccessCount is never reset here, so once it passes 2 every later tick spent
                // in the background sends another disconnect.
                SolriviaApplication.pingFailCount =0;
                SolriviaApplication.pingSuccessCount++;

            }catch(Exception e){
                SolriviaApplication.pingFailCount++;
                isFailed = true;
            }
            // Each follow-up step has its own try block, so an exception in one still lets the
            // later checks run.
            try{
                if(isFailed){
                    if(SolriviaApplication.isActivityVisible()){
                        reconnect(context);
                    }
                }
            }catch(Exception e){

            }
            try{
                if(SolriviaApplication.pingSuccessCount > 2 && !SolriviaApplication.isActivityVisible()){
                    stopIfBackground(context);

                }
            }catch(Exception e){

            }
            try{
                // For example, the eleventh consecutive failed send while the app is hidden makes
                // the count 11 and closes the app via the chat activity's listener.
                if(SolriviaApplication.pingFailCount >  10 && !SolriviaApplication.isActivityVisible()){

                    ((ChatActivity)ChatActivity.chatListener.get()).closeApp();

                }
            }catch(Exception e){

            }

    }
}
