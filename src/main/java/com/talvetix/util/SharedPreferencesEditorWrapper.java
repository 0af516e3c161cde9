/*
 * Wraps a SharedPreferences editor so edits can be chained, with each put or clear returning the
 * wrapper, and then saved by one apply call that picks a write method the running platform
 * supports.
 */
package com.talvetix.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesEditorWrapper {

    private final SharedPreferences.Editor _editor;

    public SharedPreferencesEditorWrapper(SharedPreferences.Editor editor) {
        _editor = editor;
    }

    public SharedPreferencesEditorWrapper clear() {
        _editor.clear();
        return this;
    }

    public SharedPreferencesEditorWrapper putString(String key, String value) {
        _editor.putString(key, value);
        return this;
    }

    public SharedPreferencesEditorWrapper putInt(String key, int value) {
        _editor.putInt(key, value);
        return this;
    }

    public SharedPreferencesEditorWrapper putLong(String key, long value) {
        _editor.putLong(key, value);
        return this;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void apply() {
        // Gingerbread and later use the asynchronous apply; older releases fall back to the
        // blocking commit, and its boolean result is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            _editor.apply();
        } else {
            _editor.commit();
        }
    }
}
