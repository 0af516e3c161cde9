package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * DialogFragment that provides a way for the user to select a time using a native time picker.
 * Use by calling via newInstance() and appropriately configuring the fragment before showing.
 * Supports interaction with the callback using TimePickerFragmentListener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    /**
     * Listener that receives events that occur with the time picker fragment instance.
     */
    private TimePickerFragmentListener _listener;

    /**
     * Creates a new TimePickerFragment instance with the provided title and initial time.
     * @param title Title to display at the top of the time picker. If 0, no title will be displayed.
     * @param hourOfDay Hour of the day (in 24 hour format) to set the time picker initially. If -1, the current hour will be used.
     * @param minuteOfHour Minute of the hour to set the time picker initially. If -1, the current minute will be used.
     * @return TimePickerFragment instance that was created.
     */
    public static TimePickerFragment newInstance(int title, int hourOfDay, int minuteOfHour)
    {
        Bundle args;
        TimePickerFragment picker;

        picker = new TimePickerFragment();

        args = new Bundle(3);
        args.putInt("titleResource", title);
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minuteOfHour);

        picker.setArguments(args);

        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args;
        int hour;
        int minute;
        int title;
        Calendar time;
        TimePickerDialog dialog;
        Context context;

        args = getArguments();
        // A missing title key reads as 0, which skips the title below.
        title = args.getInt("titleResource");
        // -1 means use the current time; it also covers a missing key.
        hour = -1;
        if (args.containsKey("hour"))
        {
            hour = args.getInt("hour");
        }
        minute = -1;
        if (args.containsKey("minute"))
        {
            minute = args.getInt("minute");
        }

        // Uses the default time zone; HOUR_OF_DAY is 0 to 23, matching the picker's input.
        time = Calendar.getInstance();
        if (hour == -1) hour = time.get(Calendar.HOUR_OF_DAY);
        if (minute == -1) minute = time.get(Calendar.MINUTE);

        if (getTheme() == 0)
        {
            context = getContext();
        }
        else
        {
            context = new ContextThemeWrapper(getContext(), getTheme());
        }

        // 12- or 24-hour display follows the device setting, not the arguments.
        dialog = new TimePickerDialog(context, this, hour, minute, DateFormat.is24HourFormat(context));
        if (title != 0)
        {
            dialog.setTitle(title);
        }

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // The dialog is dismissed before the listener is told.
        dismiss();

        if (_listener != null)
        {
            _listener.onTimeSet(hourOfDay, minute);
        }
    }

    /**
     * Sets the listener that receives events that occur with the time picker fragment.
     * @param listener Listener that receives events that occur with the time picker fragment.
     */
    public void setTimePickerFragmentListener(TimePickerFragmentListener listener)
    {
        // The listener is not stored in the arguments, so it must be set again on a recreated
        // instance; until then the callback is skipped.
        _listener = listener;
    }

    public interface TimePickerFragmentListener
    {
        /**
         * Called when the user sets the time in the fragment instance.
         * @param hourOfDay Hour of the day the user selected (between 0 and 23).
         * @param minuteOfHour Minute of the hour the user selected (between 0 and 59).
         */
        void onTimeSet(int hourOfDay, int minuteOfHour);
    }
}
