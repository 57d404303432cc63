/*
 * Gives steps and actions access to the typed code and the shared flow. It also lets them answer
 * with a message that either refreshes the screen or finishes it.
 */
package app.passcode;

import app.profile.Passcode;

import org.apache.android.xmpp.R;

interface PasscodeHost {
    PasscodeFlow getFlow();

    void showMessageAndFinish(int messageId);

    void showMessageAndRefresh(int messageId);

    void refreshUi();

    Passcode getEnteredPasscode();

    /**
     * Per-step texts, where a zero id hides its view. The no-argument form has a headline, two
     * bullets and an explanation; the one-argument form has only a headline.
     */
    final class PasscodeTexts {
        final int bulletRes1;
        final int bulletRes2;
        final int explanationRes;
        final int titleRes;

        PasscodeTexts() {
            this.titleRes = R.string.passcode_headline_enter;
            this.bulletRes1 = R.string.passcode_bullet_explanation1_v2;
            this.bulletRes2 = R.string.passcode_bullet_explanation2_v2;
            this.explanationRes = R.string.passcode_explanation2;
        }

        PasscodeTexts(int titleRes) {
            this.titleRes = titleRes;
            this.bulletRes1 = 0;
            this.bulletRes2 = 0;
            this.explanationRes = 0;
        }
    }
}
