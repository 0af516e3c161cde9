/*
 * Wraps the platform DatePickerDialog in a fragment that takes the title and initial date as
 * arguments, then reports the picked date to a listener after dismissing itself.
 */
package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface DatePickerFragmentListener {
		public void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}
	
	/**
	 * A titleResource of 0 leaves the dialog untitled; monthOfYear is zero-based.
	 */
	public static DatePickerFragment newInstance(int titleResource, int year, int monthOfYear, int dayOfMonth) {
		DatePickerFragment picker = new DatePickerFragment();
		Bundle args = new Bundle(4);
		args.putInt("titleResource", titleResource);
		args.putInt("year", year);
		args.putInt("month", monthOfYear);
		args.putInt("day", dayOfMonth);
		picker.setArguments(args);
		return picker;
	}
	
	private DatePickerFragmentListener _listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int titleResource = args.getInt("titleResource");
		int year = args.getInt("year");
		int month = args.getInt("month");
		int day = args.getInt("day");
		Calendar c = Calendar.getInstance();
		// A year or day of 0 counts as unset and is replaced by today's value. The month is
		// zero-based, so 0 is January and is kept.
		if (year == 0) year = c.get(Calendar.YEAR);
		if (day == 0) day = c.get(Calendar.DAY_OF_MONTH);
		

        // Applies the fragment's style theme to the dialog when setStyle supplied one.
        Context context = getTheme() == 0 ? getContext() : new ContextThemeWrapper(getContext(), getTheme());
        // Passing this means onDateSet below receives the date when the user confirms.
        DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);
		if (titleResource != 0) dialog.setTitle(titleResource);

		return dialog;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Dismisses before notifying, so the fragment is already on its way out whenever the
		// listener runs.
		this.dismiss();
		if (_listener != null) {
			_listener.onDateSet(year, monthOfYear, dayOfMonth);
		}
	}
	
	public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
		_listener = listener;
	}

}
