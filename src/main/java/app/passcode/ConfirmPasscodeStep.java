/*
 * Last step of the change and set-up flows. It checks that the code typed now equals the code the
 * new-code step stored in the flow, and on a match it runs the given action.
 */
package app.passcode;

import app.profile.Passcode;

import org.apache.android.xmpp.R;

final class ConfirmPasscodeStep extends PasscodeStep {
    ConfirmPasscodeStep() {
        super(new PasscodeHost.PasscodeTexts(R.string.passcode_headline_confirm));
    }

    @Override
    protected final void validate(PasscodeActions.PasscodeAction action, PasscodeHost host) {
        Passcode passcode = host.getEnteredPasscode();
        if (passcode == null || !passcode.equals(host.getFlow().enteredPasscode)) {
            // a mismatch starts over at the new code, the step before this one
            host.getFlow().stepIndex--;
            // This refresh clears the field and draws the previous step's texts.
            host.showMessageAndRefresh(R.string.passcode_check_fail);
        } else {
            action.run(host);
        }
    }
}
