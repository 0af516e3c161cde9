/*
 * Lets the user pick a date and time and switch a one-shot alarm on or off, showing that moment in
 * two labels whose color follows the switch. The alarm time is kept in a Calendar. onCreate
 * restores it from the "alarm" preferences when the stored time is still in the future. The
 * pickers and the toggle edit it, then updateViews redraws the labels. updateAlarm then either
 * persists the time and schedules an RTC_WAKEUP broadcast to AlarmReceiver, or clears and cancels
 * it when the alarm is off. Any "intent" argument rides along in that broadcast as "playerIntent".
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvetix.util.SharedPreferencesEditorWrapper;
import com.talvetix.view.DatePickerFragment;
import com.talvetix.view.TimePickerFragment;
import com.talvetix.weei.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class AlarmFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
DatePickerFragment.DatePickerFragmentListener, TimePickerFragment.TimePickerFragmentListener {

	/**
	 * Both formats use the US locale, so month names and the AM/PM marker stay English whatever
	 * the device language.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);

	private int _offColor = 0;
	private int _onColor = 0;
	/**
	 * Mirrors the toggle; while true, every date or time edit is pushed straight to preferences
	 * and the AlarmManager.
	 */
	private boolean _isAlarmOn = false;

	private Calendar _alarmTime;
	private ToggleButton _alarmToggle;
	private Button _setDateButton;
	private Button _setTimeButton;
	private TextView _dateLabel;
	private TextView _timeLabel;

	private AlarmManager _alarmManager;
	private PendingIntent _alarmIntent;
	private SharedPreferences _sharedPreferences;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_offColor = getResources().getColor(R.color.alarm_text_off);
		_onColor = getResources().getColor(R.color.alarm_text_on);

		// get AlarmManager instance
		_alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// cancel matches an alarm set by an earlier fragment instance, and the newest extras
		// replace older ones.
		Intent broadcastIntent = new Intent(getActivity(), AlarmReceiver.class);
		// get intent used to launch the activity
		Bundle args = getArguments();
		if ((args != null) && args.containsKey("intent")) {
			broadcastIntent.putExtra("playerIntent", (Parcelable)args.getParcelable("intent"));
		}
		// create a PendingIntent to fire off the broadcast that launches the activity
		_alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		_sharedPreferences = getActivity().getSharedPreferences("alarm", Context.MODE_PRIVATE);
		// A missing key gives 0, which is never in the future, so the fragment then starts with
		// the alarm off.
		long alarmMillis = _sharedPreferences.getLong("alarmTime", 0);

		_alarmTime = Calendar.getInstance();
		if (alarmMillis > _alarmTime.getTimeInMillis()) {
			// alarm exists in the future
			_alarmTime.setTimeInMillis(alarmMillis);
			_isAlarmOn = true;
		} else {
			// Default when no future alarm is stored: now, trimmed to the whole minute, plus one
			// minute; for example 10:15:42.500 becomes 10:16:00.000, so a fresh alarm is never in
			// the past.
			_alarmTime.set(Calendar.MILLISECOND, 0);
			_alarmTime.set(Calendar.SECOND, 0);
			_alarmTime.add(Calendar.MINUTE, 1);
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_alarm, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// prevent touches from going through this view
				return true;
			}
			
		});

		_setDateButton = (Button)view.findViewById(R.id.alarmSetDateButton);
		_setDateButton.setOnClickListener(this);

		_setTimeButton = (Button)view.findViewById(R.id.alarmSetTimeButton);
		_setTimeButton.setOnClickListener(this);

		_dateLabel = (TextView)view.findViewById(R.id.alarmDate);
		_dateLabel.setOnClickListener(this);

		_timeLabel = (TextView)view.findViewById(R.id.alarmTime);
		_timeLabel.setOnClickListener(this);

		_alarmToggle = (ToggleButton)view.findViewById(R.id.alarmToggle);
		// The listener is attached before updateViews(true) sets the toggle. So if restoring an on
		// alarm changes the toggle's state, onCheckedChanged runs and re-persists and reschedules
		// the stored time.
		_alarmToggle.setOnCheckedChangeListener(this);

		updateViews(true);

		return view;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// alarm button was toggled on or off
		_isAlarmOn = isChecked;
		// Passes false because the toggle itself caused this change and needs no resetting.
		updateViews(false);
		updateAlarm();
	}


	@Override
	public void onClick(View view) {

		// The buttons and the labels themselves both open the matching picker.
		switch (view.getId()) {
		case R.id.alarmSetDateButton:
		case R.id.alarmDate:
			doSetDate();
			break;
		case R.id.alarmSetTimeButton:
		case R.id.alarmTime:
			doSetTime();
			break;
		}

	}


	/**
	 * Takes the hour in 24-hour form, as doSetTime supplies it. Only hour and minute change, so
	 * seconds and milliseconds keep their earlier values, which are zero for a default alarm. The
	 * alarm is rescheduled only while switched on.
	 */
	@Override
	public void onTimeSet(int hour, int minute) {
		// time was set in time picker
		_alarmTime.set(Calendar.HOUR_OF_DAY, hour);
		_alarmTime.set(Calendar.MINUTE, minute);
		updateViews(false);
		if (_isAlarmOn) {
			updateAlarm();
		}
	}


	/**
	 * The month is the zero-based Calendar value, the same form doSetDate hands to the picker; the
	 * time of day is kept.
	 */
	@Override
	public void onDateSet(int year, int month, int day) {
		// date was set in date picker
		_alarmTime.set(year, month, day);
		updateViews(false);
		if (_isAlarmOn) {
			updateAlarm();
		}
	}


	private void doSetDate() {

		DatePickerFragment fragment = DatePickerFragment.newInstance(0,
				_alarmTime.get(Calendar.YEAR),
				_alarmTime.get(Calendar.MONTH),
				_alarmTime.get(Calendar.DAY_OF_MONTH));

		fragment.setDatePickerFragmentListener(this);
		// Both pickers use the same "picker" tag in the child fragment manager.
		fragment.show(getChildFragmentManager(), "picker");
	}


	private void doSetTime() {

		TimePickerFragment fragment = TimePickerFragment.newInstance(0,
				_alarmTime.get(Calendar.HOUR_OF_DAY),
				_alarmTime.get(Calendar.MINUTE));

		fragment.setTimePickerFragmentListener(this);
		fragment.show(getChildFragmentManager(), "picker");
	}


	/**
	 * Pass true only when the toggle should be set from _isAlarmOn; callers reacting to the toggle
	 * pass false.
	 */
	private void updateViews(boolean updateAlarmToggle) {

		if (updateAlarmToggle) {
			// set toggle
			_alarmToggle.setChecked(_isAlarmOn);
		}

		// set dateview text
		Date alarmDate = _alarmTime.getTime();
		_dateLabel.setText(DATE_FORMAT.format(alarmDate));
		// set timeview text
		_timeLabel.setText(TIME_FORMAT.format(alarmDate));

		// set text color
		if (_isAlarmOn) {
			_dateLabel.setTextColor(_onColor);
			_timeLabel.setTextColor(_onColor);
		} else {
			_dateLabel.setTextColor(_offColor);
			_timeLabel.setTextColor(_offColor);
		}

	}


	/**
	 * With the alarm on, both the stored time and the scheduled alarm are overwritten, since
	 * AlarmManager.set replaces an alarm with a matching PendingIntent.
	 */
	private void updateAlarm() {

		if (_isAlarmOn) {
			// persist the alarm time
			new SharedPreferencesEditorWrapper(_sharedPreferences.edit()).putLong("alarmTime", _alarmTime.getTimeInMillis()).apply();
			_alarmManager.set(AlarmManager.RTC_WAKEUP, _alarmTime.getTimeInMillis(), _alarmIntent);
		} else {
			// delete the persisted alarm time
			new SharedPreferencesEditorWrapper(_sharedPreferences.edit()).clear().apply();
			// The clear above removes every key in the "alarm" preferences file, and alarmTime is
			// the only key written here, so the next onCreate starts with a default, off alarm.
			_alarmManager.cancel(_alarmIntent);
		}

	}


}
