/*
 * Shows lock help text whose positive button dismisses the dialog and then calls
 * App.resetAppData(true). Confirming here therefore resets the app's data rather than just closing
 * the help.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.solrivia.app.App;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class LockHelpDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        return showAlert(R.string.lock_help_title, R.string.lock_help_content, R.string.lock_positive_button_text, new Runnable() {
            @Override
            public final void run()
            {
                DialogUtils.dismissDialogFragmentSafely(LockHelpDialog.this);
                App.resetAppData(true);
            }
        });
    }
}
