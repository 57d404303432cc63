package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.solrivia.app.AppUtils;

/**
 * Shows a message (usually an error) in a dialog with one OK button.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * May be called from any thread; the dialog is added on the main thread, also after the
     * host's state was saved.
     */
    public static void showMessageDialog(final String message, final FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                MessageDialogFragment dialog = new MessageDialogFragment();
                Bundle args = new Bundle();
                args.putString("message", message);
                dialog.setArguments(args);
                fragmentManager.beginTransaction().add(dialog, "message_dialog").commitAllowingStateLoss();
            }
        });
    }

    public static final class MessageDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
