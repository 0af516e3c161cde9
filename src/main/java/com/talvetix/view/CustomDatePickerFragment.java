/*
 * Shows a DatePicker inside an alert dialog that is configured entirely from fragment arguments,
 * and can restrict choices to past or future dates. onCreateDialog reads the initial date, title,
 * button labels, theme and restriction, builds the picker, applies the limit and wraps it in the
 * dialog. The picker is kept in a field so the positive button can read the chosen date. All three
 * outcomes (date picked, negative button, cancelled) go to one CustomDatePickerListener.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomDatePickerFragment extends DialogFragment {

    public interface CustomDatePickerListener {
        public void onDateSelected(CustomDatePickerFragment dialog, int year, int month, int day);
        public void onNegativeButtonClick(CustomDatePickerFragment dialog);
        public void onCancelled(CustomDatePickerFragment dialog);
    }

    /**
     * BOTH sets no limit, PAST caps the range at a maximum date, and FUTURE sets a minimum date.
     */
    public enum TimeTravel {
        BOTH,
        PAST,
        FUTURE
    }

    private CustomDatePickerListener _listener;
    private DatePicker _datePicker;

    public void setCustomDatePickerListener(CustomDatePickerListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");
        int titleResource = args.getInt("title");
        int positiveResource = args.getInt("positiveResource");
        int negativeResource = args.getInt("negativeResource");
        int themeId = args.getInt("theme");
        // A theme in the arguments overrides the fragment's own style; if both are 0, the plain
        // context is used.
        themeId = themeId != 0 ? themeId : getTheme();
        String timeTravelName = args.getString("greatScott");
        // The stored name must match a constant exactly or valueOf throws
        // IllegalArgumentException; a missing key means BOTH.
        TimeTravel timeTravel = timeTravelName == null ? TimeTravel.BOTH : TimeTravel.valueOf(timeTravelName);

        positiveResource = positiveResource != 0 ? positiveResource: android.R.string.ok;
        negativeResource = negativeResource != 0 ? negativeResource: android.R.string.cancel;

        Context context = themeId == 0 ? getContext() : new ContextThemeWrapper(getContext(), themeId);
        _datePicker = new DatePicker(context);

        // From Honeycomb up to, but not including, Nougat, both the spinners and the calendar view
        // are shown; from Nougat on, these calls are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            _datePicker.setSpinnersShown(true);
            _datePicker.setCalendarViewShown(true);
        }
        // The month is zero-based, as in Calendar, so 0 is January; no change listener is
        // attached.
        _datePicker.init(year, month, day, null);

        // Limit selection to the past or the future, keeping the initial date selectable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (timeTravel != TimeTravel.BOTH) {
                Calendar now = Calendar.getInstance();
                Calendar then = new GregorianCalendar(year, month, day);

                if (timeTravel == TimeTravel.PAST) {
                    // Example: PAST with an initial date a week ahead sets the cap to that date so
                    // it stays valid; with an earlier initial date, the cap is the current moment.
                    Calendar maxCal = then.after(now) ? then : now;
                    _datePicker.setMaxDate(maxCal.getTimeInMillis());
                } else {
                    // The initial date is built at midnight, so an initial date of today counts as
                    // before now and becomes the floor, which keeps today selectable.
                    Calendar minCal = then.before(now) ? then : now;
                    _datePicker.setMinDate(minCal.getTimeInMillis());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setView(_datePicker)
        .setPositiveButton(positiveResource, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (_listener != null) {
                    _listener.onDateSelected(CustomDatePickerFragment.this,
                            _datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth());
                }
            }
        })
        .setNegativeButton(negativeResource, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (_listener != null) {
                    _listener.onNegativeButtonClick(CustomDatePickerFragment.this);
                }
            }
        });

        if (titleResource != 0) {
            builder.setTitle(titleResource);
        }

        return builder.create();
    }

    /**
     * Runs on back press or an outside touch, not on the negative button, which has its own
     * callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (_listener != null) {
            _listener.onCancelled(this);
        }
    }

}
