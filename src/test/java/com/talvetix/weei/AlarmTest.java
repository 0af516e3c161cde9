/*
 * Drives the alarm screen of MainActivity under Robolectric. It picks a date and time, then
 * toggles the alarm and checks that an RTC_WAKEUP alarm and the stored "alarmTime" preference are
 * set together and cleared together. It then fires the scheduled broadcast through AlarmReceiver
 * and checks that the relaunch intent starts the stream, both for a running activity and after a
 * full restart. setUp launches the app through AppHost, and openAlarm must run before any alarm
 * view is read.
 */
package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.talvetix.core.AlarmFragment;
import com.talvetix.core.AlarmReceiver;
import com.talvetix.view.DatePickerFragment;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private AppHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Set before AppHost and the activity are built, so anything read during launch sees it;
        // tearDown clears it so it does not leak into other test classes in the same JVM.
        System.setProperty("stubs.preroll", "none");
        host = new AppHost().skipRewardsGate();
        controller = host.launch(new Intent(host.app, MainActivity.class));
        activity = controller.get();
        // The shadow records every alarm the app sets or cancels, so the tests can read what the
        // toggle did without a real alarm going off.
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.preroll");
    }

    /**
     * The click only queues the fragment transaction; the pump runs the main looper for about 1000
     * ms (ten 100 ms steps) before the fragment is looked up by its tag.
     */
    private AlarmFragment openAlarm() throws Exception {
        activity.findViewById(R.id.menuAlarm).performClick();
        host.pump(1000);
        return (AlarmFragment) activity.getSupportFragmentManager().findFragmentByTag("alarm");
    }

    @Test
    public void theToggleSchedulesThePickedTimeAndCancelsIt() throws Exception {
        AlarmFragment alarm = openAlarm();
        Calendar when = Calendar.getInstance();
        // For example, a day two days ahead at 06:30:00.000. Seconds and milliseconds are zeroed
        // so that getTimeInMillis can equal the scheduled trigger time exactly.
        when.add(Calendar.DAY_OF_MONTH, 2);
        when.set(Calendar.HOUR_OF_DAY, 6);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // Calendar months are zero-based, and the value is passed through unchanged as the picker
        // would report it.
        alarm.onDateSet(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        alarm.onTimeSet(6, 30);
        // Picking a date and time only updates the display; nothing is scheduled until the toggle
        // is pressed.
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("6:30 AM", ((TextView) activity.findViewById(R.id.alarmTime)).getText().toString());

        activity.findViewById(R.id.alarmToggle).performClick();
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(when.getTimeInMillis(), scheduled.triggerAtTime);
        assertEquals(when.getTimeInMillis(), activity.getSharedPreferences("alarm", 0).getLong("alarmTime", 0));

        // The same toggle cancels the alarm. The preference key is removed outright rather than
        // set to zero.
        activity.findViewById(R.id.alarmToggle).performClick();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(activity.getSharedPreferences("alarm", 0).contains("alarmTime"));
    }

    @Test
    public void theFiredAlarmBringsTheAppBackPlayingTheStream() throws Exception {
        openAlarm();
        activity.findViewById(R.id.alarmToggle).performClick();
        // The saved intent is the broadcast that the alarm's PendingIntent wraps; handing it to
        // the receiver by hand stands in for the alarm going off.
        Intent broadcast = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();

        new AlarmReceiver().onReceive(host.app, broadcast);
        Intent relaunch = shadowOf(host.app).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("playNow", false));
        // Receiving the broadcast only starts the activity; playback waits until MainActivity
        // handles the playNow extra.
        assertFalse(host.mediaService.isPlaying());
        controller.newIntent(relaunch);
        host.pump(1500);
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());

        // This checks the cold path: the activity is destroyed and the service stopped, then a
        // fresh launch with the same intent must start the stream on its own.
        controller.pause().stop().destroy();
        MediaService.stop(host.app);
        host.pump(100);
        assertFalse(host.mediaService.isPlaying());
        host.launch(relaunch);
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());
    }

    @Test
    public void aJanuaryDateOpensOnJanuary() throws Exception {
        // Calendar.JANUARY is 0, the lowest month value; the dialog must open on that month and
        // not shift it.
        DatePickerFragment picker = DatePickerFragment.newInstance(0, 2027, Calendar.JANUARY, 15);
        picker.show(activity.getSupportFragmentManager(), "picker");
        host.pump(200);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        assertEquals(Calendar.JANUARY, dialog.getDatePicker().getMonth());
        assertEquals(15, dialog.getDatePicker().getDayOfMonth());
    }
}
