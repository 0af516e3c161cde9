package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Nielsen App SDK, which no registry serves. It measures nothing: it records and
 * logs what it is given, and names an opt-out page on the local stand-in server.
 */
public class AppSdk {

    private static final String TAG = "Nielsen(stand-in)";

    /** Every call made to any instance, in order, as "method: argument". */
    public static final List<String> calls = new ArrayList<>();

    /** The stand-in server's opt-out page. */
    public static String optOutUrl = "http://127.0.0.1:8765/pages/nielsen-optout.html";

    private static void record(String method, String argument) {
        String call = method + ": " + argument;
        calls.add(call);
        Log.i(TAG, call);
    }

    public AppSdk(Context context, String appInfoJson) {
        record("AppSdk", appInfoJson);
    }

    public void loadMetadata(String metadataJson) {
        record("loadMetadata", metadataJson);
    }

    public void stop() {
        record("stop", "");
    }

    public String userOptOutURLString() {
        return optOutUrl;
    }

    public boolean userOptOut(String optOutResult) {
        record("userOptOut", optOutResult);
        return optOutResult != null && optOutResult.startsWith("nielsenappsdk://");
    }
}
