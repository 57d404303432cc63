package com.solrivia.ui.fragment.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import analytics.Analytics;
import app.chat.model.UserRec;

import com.solrivia.ui.fragment.DismissibleDialogFragment;

import org.apache.android.xmpp.R;

/** Picks the user's gender (boy, girl or secret) and saves it to the profile, which is then uploaded. */
public final class GenderChooserFragment extends DismissibleDialogFragment {

    /** The stored values, in the order of the choices shown. */
    private static final String[] VALUES = {"Male", "Female", "Secret"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] labels = {getString(R.string.gender_boy), getString(R.string.gender_girl), getString(R.string.gender_secret)};
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final UserRec user = UserRec.getInstance();
                        user.gender = VALUES[which];
                        user.vcardStatus = 2;
                        user.refreshProfile();
                        Analytics.logEvent2("modify profile", "field", "gender");
                    }
                })
                .create();
    }
}
