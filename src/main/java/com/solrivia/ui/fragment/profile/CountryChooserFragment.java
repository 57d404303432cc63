package com.solrivia.ui.fragment.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import analytics.Analytics;
import app.adapter.CountryListAdapter;
import app.chat.model.UserRec;

import com.solrivia.ui.fragment.DismissibleDialogFragment;
import com.solrivia.ui.util.LocaleUtils;

import java.util.Arrays;

import org.apache.android.xmpp.R;

/**
 * Picks the user's country from the country list ("name;iso2;iso3" entries) and saves it to the
 * profile, which is then uploaded.
 */
public final class CountryChooserFragment extends DismissibleDialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ListView list = new ListView(getActivity());
        list.setAdapter(new CountryListAdapter(getActivity(), Arrays.asList(LocaleUtils.getCountryList()), this));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.country)
                .setView(list)
                .create();
    }

    /** A row was tapped; its tag is the country entry. */
    @Override
    public void onClick(View row) {
        final String[] entry = ((String) row.getTag()).split(";");
        final UserRec user = UserRec.getInstance();
        user.countryName = entry[0];
        user.countryCode = entry.length > 1 ? entry[1] : "";
        user.vcardStatus = 2;
        user.refreshProfile();
        Analytics.logEvent2("modify profile", "field", "country");
        dismiss();
    }
}
