/*
 * Background task that hands the first argument, a push token, to PushTokenSender.
 */
package app.sync;

import android.os.AsyncTask;

import push.PushTokenSender;

/**
 * Task used to upload tokens.
 */
public final class TokenUploadTask extends AsyncTask<String, Void, Void> {

    @Override
    protected final Void doInBackground(String... params) {
        // At least one argument is expected; any extra arguments are ignored.
        String pushToken = params[0];
        PushTokenSender.send(pushToken);
        return null;
    }
}
