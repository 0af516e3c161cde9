/*
 * Handles the alarm broadcast by relaunching this app's launcher activity with a "playNow" extra,
 * forwarding any "playerIntent" extra from the broadcast. Before the launch it takes a wake lock
 * that turns the screen on. The lock lives in a static field, so it is taken at most once until
 * releaseCpuLock clears it.
 */
package com.talvetix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent playerIntent = null;
		try {
			// Any exception here leaves playerIntent null, and then nothing is started.
			playerIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} catch (Exception ex) {
		}

		if (playerIntent != null) {
			// acquire wake lock so the device wakes up for playback
			AlarmWakeLock.acquireCpuWakeLock(context);
			// set the intent flags
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// put extra to tell activity to begin playing
			playerIntent.putExtra("playNow", true);
			if (intent.hasExtra("playerIntent")) {
				playerIntent.putExtra("playerIntent", (Parcelable)intent.getParcelableExtra("playerIntent"));
			}
			// fire up the activity
			context.startActivity(playerIntent);
		}

	}

	public static class AlarmWakeLock {

		private static PowerManager.WakeLock sCpuWakeLock;

		public static void acquireCpuWakeLock(Context context) {

			// Checking the static field keeps repeated alarms from stacking locks.
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it
			// lit briefly after release.
			if (sCpuWakeLock == null) {
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				sCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK	|
						PowerManager.ACQUIRE_CAUSES_WAKEUP	|
						PowerManager.ON_AFTER_RELEASE,
						"okTag");
				sCpuWakeLock.acquire();
			}

		}

		public static void releaseCpuLock() {

			if (sCpuWakeLock != null) {
				sCpuWakeLock.release();
				sCpuWakeLock = null;
			}

		}

	}

}
