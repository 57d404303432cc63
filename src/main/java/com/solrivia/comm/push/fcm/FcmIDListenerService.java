package com.solrivia.comm.push.fcm;

import android.content.SharedPreferences;

import app.profile.UserProfileHelper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

/**
 * Receives the FCM registration token when it is created or refreshed and registers it for push messages.
 */
public class FcmIDListenerService extends FirebaseInstanceIdService {

    /**
     * Runs whenever the token is created or rotated, so each call replaces the previously cached
     * registration.
     */
    @Override
    public final void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();

        // Register the current token for push notifications
        UserProfileHelper.sendPushRegistration(token);

        int versionCode = AppUtils.getVersionCode();

        // Cache the token together with the version code it was registered with
        SharedPreferences.Editor ed = App.prefs.edit();
        // The token and its version code go in one edit, so both stored values always come from
        // the same refresh.
        ed.putString("registration_id", token);
        ed.putInt("push_reg_version", versionCode);
        ed.apply();
    }

}
