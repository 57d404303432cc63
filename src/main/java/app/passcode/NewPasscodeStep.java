/*
 * Takes any non-empty typed code as the new passcode and stores it in the shared flow, where the
 * confirm step compares against it. It then runs the action.
 */
package app.passcode;

import app.profile.Passcode;

import org.apache.android.xmpp.R;

final class NewPasscodeStep extends PasscodeStep {
    NewPasscodeStep(PasscodeHost.PasscodeTexts texts) {
        super(texts);
    }

    NewPasscodeStep() {
        super(new PasscodeHost.PasscodeTexts(R.string.passcode_headline_enter_new));
    }

    @Override
    protected final void validate(PasscodeActions.PasscodeAction action, PasscodeHost host) {
        Passcode passcode = host.getEnteredPasscode();
        // The host returns null for an empty field; the step index is left alone, so the user
        // retries on this step.
        if (passcode == null) {
            host.showMessageAndRefresh(R.string.passcode_check_fail);
            return;
        }
        host.getFlow().enteredPasscode = passcode;
        action.run(host);
    }
}
