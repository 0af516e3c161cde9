package com.talvetix.core;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

/**
 * The Facebook SDK's lifecycle helper, able to replace a closed session with a new one.
 */
public class FacebookLifecycleHelper extends UiLifecycleHelper {

	private final Activity _activity;
	private final Session.StatusCallback _callback;

	public FacebookLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		super(activity, callback);
		_activity = activity;
		_callback = callback;
	}

	/**
	 * Makes a new session the active one, reporting to this helper's callback, and returns it.
	 */
	public Session startNewSession() {
		Session session = new Session(_activity);
		session.addCallback(_callback);
		Session.setActiveSession(session);
		return session;
	}
}
