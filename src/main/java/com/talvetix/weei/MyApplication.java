/*
 * Extends MultiDexApplication and, once the base onCreate has run, hooks Localytics into the app
 * through Localytics.integrate.
 */
package com.talvetix.weei;

import android.support.multidex.MultiDexApplication;

import com.localytics.android.Localytics;

public class MyApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Localytics.integrate(this);
	}
	
}
