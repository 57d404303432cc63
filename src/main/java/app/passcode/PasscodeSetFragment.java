/*
 * Set-up screen. It takes a new code while showing the full explanatory texts, confirms it, then
 * saves it, shows passcode_enabled and logs the enabled state.
 */
package app.passcode;

import org.apache.android.xmpp.R;

public final class PasscodeSetFragment extends PasscodeBaseFragment {
    @Override
    public final int getTitleRes() {
        return R.string.passcode_title_set;
    }

    @Override
    public final void trackScreen() {
        passcodeFlow = new PasscodeFlow(PasscodeActions.createSavePasscodeAction(R.string.passcode_enabled, "enabled"), new NewPasscodeStep(new PasscodeHost.PasscodeTexts()), new ConfirmPasscodeStep());
    }
}
