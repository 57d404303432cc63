/*
 * Shows the initial profile layout and sends every activity result to ChatMediaHelper. Each time
 * the screen comes back to the foreground it asks XmppManager to check the connection.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.ChatMediaHelper;

import org.apache.android.xmpp.R;

public class InitialProfileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initial_profile_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChatMediaHelper.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not just the first display, so the connection is checked
        // again after returning from another screen.
        XmppManager.getInstance().checkConnection();
        com.crashlytics.android.Crashlytics.log("InitialProfileActivity resumed");
    }

}
