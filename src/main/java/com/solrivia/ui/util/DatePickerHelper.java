package com.solrivia.ui.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.solrivia.ui.fragment.profile.BirthdayDialogFragment;

import com.crashlytics.android.Crashlytics;

/**
 * Shows the birthday date picker as a dialog.
 */
public final class DatePickerHelper
{
    /**
     * Creates a datePickerFragment setting the target, dismiss listener, and
     * then displaying it.
     * @param target The view class that will receive the date via targetfragment callback
     *               and also receives a dismiss callback via the DialogInterface listener.
     */
    public static <T extends Fragment & DialogInterface.OnDismissListener> void
      showDatePicker(final T target)
    {
        // A target that is not attached has no manager, and then nothing is shown.
        final FragmentManager manager = target.getFragmentManager();
        if (manager == null)
            return;

        final FragmentTransaction transaction = manager.beginTransaction();
        // Removing any prior "datePicker" in the same transaction keeps a single picker on screen.
        final Fragment priorFragment = manager.findFragmentByTag("datePicker");
        if (priorFragment != null)
            transaction.remove(priorFragment);

        final BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        fragment.setDismissListener(target);
        fragment.setTargetFragment(target, 0);
        try
        {
            // show commits the transaction. If that fails with IllegalStateException, the error is
            // logged and no picker appears.
            fragment.show(transaction, "datePicker");
        } catch (IllegalStateException e)
        {
            Crashlytics.logException(e);
        }
    }
}
