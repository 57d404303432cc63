/*
 * Confirms a full reset of the app's data. The positive button logs "delete application data" to
 * Analytics with no parameters, dismisses the dialog and then calls App.resetAppData(true).
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class ResetAppDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        return showAlert(R.string.app_reset_confirm_header_text, R.string.app_reset_confirm_text, R.string.positive_app_reset_button_text, new Runnable() {
            @Override
            public final void run()
            {
                Analytics.logEvent2("delete application data", new String[0]);
                DialogUtils.dismissDialogFragmentSafely(ResetAppDialog.this);
                App.resetAppData(true);
            }
        });
    }
}
