package com.talvetix.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Blocking download of a link's body as a string. Call it off the main thread.
 */
public class StringLoader {

	private static final String TAG = StringLoader.class.getSimpleName();

	/**
	 * Returns the body with its lines joined by "\n" (so no line terminator ends it), or null on any
	 * failure.
	 */
	public static String loadString(String link) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(link).openStream(), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(line);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while loading data from " + link, e);
			return null;
		}
		return sb.toString();
	}
}
