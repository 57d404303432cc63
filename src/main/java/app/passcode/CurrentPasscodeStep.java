/*
 * Runs the action only when a code was typed and its isValid check passes. Otherwise it shows the
 * failure message and refreshes, and the flow stays on this same step.
 */
package app.passcode;

import app.profile.Passcode;

import org.apache.android.xmpp.R;

final class CurrentPasscodeStep extends PasscodeStep {
    CurrentPasscodeStep() {
        super(new PasscodeHost.PasscodeTexts(R.string.passcode_headline_enter_current));
    }

    @Override
    protected final void validate(PasscodeActions.PasscodeAction action, PasscodeHost host) {
        Passcode passcode = host.getEnteredPasscode();
        if (passcode != null && passcode.isValid()) {
            action.run(host);
        } else {
            host.showMessageAndRefresh(R.string.passcode_check_fail);
        }
    }
}
