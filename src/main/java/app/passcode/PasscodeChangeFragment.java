/*
 * Change screen. Its flow checks the current code, takes a new one and confirms it, then saves it
 * with the passcode_changed message and the changed analytics state.
 */
package app.passcode;

import org.apache.android.xmpp.R;

public final class PasscodeChangeFragment extends PasscodeBaseFragment {
    @Override
    public final int getTitleRes() {
        return R.string.passcode_title_change;
    }

    @Override
    public final void trackScreen() {
        passcodeFlow = new PasscodeFlow(PasscodeActions.createSavePasscodeAction(R.string.passcode_changed, "changed"), new CurrentPasscodeStep(), new NewPasscodeStep(), new ConfirmPasscodeStep());
    }
}
