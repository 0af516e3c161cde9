package com.quantcast.measurement.service;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Quantcast measurement SDK, which no registry serves. It sends nothing: it
 * records and logs each call it is given, so that a run can see the app's events.
 */
public final class QuantcastClient {

    private static final String TAG = "Quantcast(stand-in)";

    /** Every call, in order, as "method: argument [labels]". */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String method, String argument, String[] labels) {
        String call = method + ": " + argument + " " + Arrays.toString(labels);
        calls.add(call);
        Log.i(TAG, call);
    }

    public static void activityStart(Activity activity, String apiKey, String userId, String[] labels) {
        record("activityStart", apiKey, labels);
    }

    public static void activityStop(String[] labels) {
        record("activityStop", "", labels);
    }

    public static void logEvent(String event, String[] labels) {
        record("logEvent", event, labels);
    }
}
