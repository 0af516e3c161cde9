/*
 * Fetches a URL's text on a background thread and passes it to a listener on the UI thread.
 */
package com.talvetix.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class WebLoadTask extends AsyncTask<String, Void, String> {

	private static final String TAG = WebLoadTask.class.getSimpleName();

	private final WebLoadTaskListener _listener;

	public WebLoadTask(WebLoadTaskListener listener) {
		_listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {

		// Only the first argument is used, as the link.
		String link = args[0];

		StringBuilder sb = new StringBuilder();

		BufferedReader reader = null;

		try {
			URL url = new URL(link);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));

			String line;
			// readLine drops line terminators, so lines are joined with no separator.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while loading data from " + link, e);
			// Any failure gives the listener null instead of partial text.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing reader.", e);
				}
			}
		}

		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		// A task built with a null listener still runs but reports nothing.
		if (_listener != null) {
			_listener.onWebLoadTaskComplete(result);
		}
	}

	public interface WebLoadTaskListener {
		public void onWebLoadTaskComplete(String result);
	}
}
