/*
 * Base class for a flow step. It holds the texts drawn while the step is current, and validate
 * checks the field and then either runs the given action or reports failure.
 */
package app.passcode;

abstract class PasscodeStep {
    final PasscodeHost.PasscodeTexts texts;

    PasscodeStep(PasscodeHost.PasscodeTexts texts) {
        this.texts = texts;
    }

    protected abstract void validate(PasscodeActions.PasscodeAction passcodeAction, PasscodeHost passcodeHost);
}
