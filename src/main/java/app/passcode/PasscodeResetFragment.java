/*
 * Turn-off screen. A single step checks the current code. The completion action then calls
 * Passcode.clear before showing passcode_disabled, finishing the screen and logging the disabled
 * state.
 */
package app.passcode;

import app.profile.Passcode;

import org.apache.android.xmpp.R;

public final class PasscodeResetFragment extends PasscodeBaseFragment {
    @Override
    public final int getTitleRes() {
        return R.string.passcode_title_reset;
    }

    @Override
    public final void trackScreen() {
        passcodeFlow = new PasscodeFlow(new PasscodeActions.BasePasscodeAction(R.string.passcode_disabled, "disabled") {
            @Override
            public final void run(PasscodeHost host) {
                Passcode.clear();
                super.run(host);
            }
        }, new CurrentPasscodeStep());
    }
}
