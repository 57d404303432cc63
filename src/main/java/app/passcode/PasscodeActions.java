/*
 * Defines what a flow does once a step passes. The base action shows a message, finishes the
 * screen and logs an analytics event with its state label. The save variant first writes the typed
 * code to preferences under pref_passcode, then does the same.
 */
package app.passcode;

import analytics.Analytics;

import app.profile.Passcode;

import com.solrivia.app.App;

final class PasscodeActions {
    interface PasscodeAction {
        void run(PasscodeHost passcodeHost);
    }

    abstract static class BasePasscodeAction implements PasscodeAction {
        private final String analyticsState;
        private final int messageRes;

        BasePasscodeAction(int messageRes, String analyticsState) {
            this.messageRes = messageRes;
            this.analyticsState = analyticsState;
        }

        @Override
        public void run(PasscodeHost host) {
            host.showMessageAndFinish(messageRes);
            Analytics.logEvent2("modified passcode", "state", this.analyticsState);
        }
    }

    static PasscodeAction createSavePasscodeAction(int messageRes, String analyticsState) {
        return new BasePasscodeAction(messageRes, analyticsState) {
            @Override
            public final void run(PasscodeHost host) {
                Passcode passcode = host.getEnteredPasscode();
                // The field is read again at completion, when it holds the confirmed code. An
                // empty field skips the write but still shows the message and finishes.
                if (passcode != null) {
                    App.prefs.edit().putString("pref_passcode", passcode.value).apply();
                }
                super.run(host);
            }
        };
    }
}
