/*
 * Reconciles and then syncs the roster through RosterManager on the IntentService worker thread,
 * timing both calls together, and start() queues one such run using the app-wide context.
 */
package com.solrivia.service.roster;

import android.app.IntentService;
import android.content.Intent;

import analytics.Analytics;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.RosterManager;

public class RosterJanitorService extends IntentService {

    public RosterJanitorService() {
        super("RosterJanitorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long startTime, endTime, timeSpan;
        startTime = System.nanoTime();

        RosterManager.reconcileRoster();
        RosterManager.syncRoster();
        endTime = System.nanoTime();

        // Nanoseconds divided by one million give milliseconds, so 1,500,000,000 ns becomes 1500.
        timeSpan = (endTime - startTime) / 1000000;
        StringBuilder sb = new StringBuilder();
        sb.append("took: ").append(Analytics.formatSeconds(timeSpan)).append("s");
    }
    
    public static void start() {
        App.context.startService(new Intent(App.context, RosterJanitorService.class));
    }

}
