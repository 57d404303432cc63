package push;

import android.content.Intent;

/**
 * Stand-in for the Play sign-in helper, which no registry serves; sign-in is not rebuilt here and
 * a sign-in result does nothing.
 */
public final class SignInHelper {
    private SignInHelper() {
    }

    public static void handleResult(int resultCode, Intent data) {
    }
}
