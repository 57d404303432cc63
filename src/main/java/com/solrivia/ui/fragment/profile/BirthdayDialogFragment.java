/*
 * Shows a date picker for the current user's birthday and stores the chosen date in the shared
 * UserRec. onCreateDialog turns the stored "yyyy-MM-dd" string into the picker's start date,
 * falling back to today. onDateSet formats the picked date back into that string, computes the
 * age, and saves both only when the age is positive.
 */
package com.solrivia.ui.fragment.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.DatePicker;

import analytics.Analytics;

import app.chat.model.UserRec;

import app.profile.UserProfileHelper;

import com.solrivia.ui.fragment.DismissibleDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.android.xmpp.R;

public final class BirthdayDialogFragment extends DismissibleDialogFragment
		implements DatePickerDialog.OnDateSetListener {

	/**
	 * Fixed pattern and Locale.US, so the string written in onDateSet is parsed back the same way
	 * by onCreateDialog on any device locale.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);

	private int selectedYear, selectedMonth, selectedDay;

	/**
	 * Made once per fragment instance; it gives the fallback start date and is overwritten by each
	 * onDateSet.
	 */
	private final Calendar calendar = Calendar.getInstance();

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing birthday becomes today's date as a string, so the parse below runs the same
		// way for both cases.
		String bdayString = UserRec.getInstance().birthday;
		if (bdayString == null) {
			bdayString = dateFormat.format(new Date());
		}
		Date date = null;
		try {
			date = dateFormat.parse(bdayString);
		} catch (final ParseException e) {
			e.toString();
		}
		// Parse failure leaves date null, and the picker then opens on the calendar's current
		// fields.
		if (date == null) {
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DATE);
		} else {
			final GregorianCalendar gCal = new GregorianCalendar();
			gCal.setTime(date);
			selectedYear = gCal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, as DatePickerDialog expects: "1990-03-15" gives year
			// 1990, month 2, day 15.
			selectedMonth = gCal.get(Calendar.MONTH);
			selectedDay = gCal.get(Calendar.DATE);
		}
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				R.style.SolriviaDatePickerDialogTheme, this, selectedYear,
				selectedMonth, selectedDay);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.negative_button_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							dismiss();
						}
					}
				});
		// A colour of 0 is fully transparent, so the dialog window has no background of its own.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return dialog;
	}

	@Override
	public final void onDateSet(DatePicker picker, int year, int monthOfYear,
			int dayOfMonth) {
		selectedDay = picker.getDayOfMonth();
		selectedMonth = picker.getMonth();
		selectedYear = picker.getYear();
		// The picker's zero-based month goes straight back into Calendar.set, so picking 15 March
		// 1990 formats as "1990-03-15".
		calendar.set(selectedYear, selectedMonth, selectedDay);
		final String date = dateFormat.format(calendar.getTime());

		final int age = UserProfileHelper.calculateAge(selectedYear,
				selectedMonth, selectedDay);
		// The selection is stored only when calculateAge returns more than zero; otherwise nothing
		// changes and no message is shown.
		if (age > 0) {
			Analytics.logEvent2("modify profile", "field", "birthday");

			UserRec.getInstance().age = Integer.toString(age);
			UserRec.getInstance().birthday = date;
			// The same status value that every profile edit in this package sets before
			// refreshProfile.
			UserRec.getInstance().vcardStatus = 2;
			UserRec.getInstance().refreshProfile();
		}
	}
}
