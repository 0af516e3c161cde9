/*
 * Keeps every call in the static calls list in call order, across tests unless a caller clears it,
 * and logs it, where the real SDK sends events to its service.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Localytics analytics SDK, which no registry serves. It sends nothing: it
 * records and logs each call it is given, so that a run can see the app's events.
 */
public final class Localytics {

    private static final String TAG = "Localytics(stand-in)";

    /** Every call, in order, as "method: argument". */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String method, Object argument) {
        String call = method + ": " + argument;
        calls.add(call);
        Log.i(TAG, call);
    }

    public static void integrate(Application application) {
        record("integrate", application.getPackageName());
    }

    public static void openSession() {
        record("openSession", "");
    }

    public static void closeSession() {
        record("closeSession", "");
    }

    public static void upload() {
        record("upload", "");
    }

    public static void tagEvent(String event) {
        record("tagEvent", event);
    }

    public static void setCustomDimension(int dimension, String value) {
        record("setCustomDimension", dimension + "=" + value);
    }

    public static void registerPush(String senderId) {
        record("registerPush", senderId);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        record("handlePushNotificationOpened", intent);
    }

    public static void handleTestMode(Intent intent) {
        record("handleTestMode", intent);
    }

    public static void setInAppMessageDisplayActivity(Activity activity) {
        record("setInAppMessageDisplayActivity", activity.getClass().getSimpleName());
    }

    public static void clearInAppMessageDisplayActivity() {
        record("clearInAppMessageDisplayActivity", "");
    }

    public static void dismissCurrentInAppMessage() {
        record("dismissCurrentInAppMessage", "");
    }
}
