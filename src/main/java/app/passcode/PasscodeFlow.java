/*
 * Holds the ordered steps, the current index and the new code typed so far. advance lets the
 * current step validate the field. A passing step that is not the last moves the index on and
 * redraws; the last step runs the completion action.
 */
package app.passcode;

import app.profile.Passcode;

import java.util.Arrays;
import java.util.List;

final class PasscodeFlow {
    /**
     * The new-code step sets this and the confirm step reads it.
     */
    Passcode enteredPasscode;
    int stepIndex = 0;
    private final PasscodeActions.PasscodeAction onComplete;
    private final List<PasscodeStep> steps;

    PasscodeFlow(PasscodeActions.PasscodeAction onComplete, PasscodeStep... steps) {
        this.onComplete = onComplete;
        this.steps = Arrays.asList(steps);
    }

    final void advance(PasscodeHost host) {
        PasscodeActions.PasscodeAction passcodeAction;
        // For example, with three steps, indices 0 and 1 move on and index 2 completes. A one-step
        // flow completes on the first pass.
        final int lastStepIndex = steps.size() - 1;
        if (stepIndex == lastStepIndex) {
            passcodeAction = onComplete;
        } else {
            passcodeAction = new PasscodeActions.PasscodeAction() {
                @Override
                public final void run(PasscodeHost host) {
                    host.getFlow().stepIndex++;
                    host.refreshUi();
                }
            };
        }
        currentStep().validate(passcodeAction, host);
    }

    final PasscodeStep currentStep() {
        return steps.get(stepIndex);
    }
}
