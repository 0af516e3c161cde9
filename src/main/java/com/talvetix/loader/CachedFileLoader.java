/*
 * Produces a T in the background by handing a subclass's createFromStream a stream of the data at
 * a URL, keeping a copy of it as a file in the app's cache directory. loadInBackground asks
 * getInputStream for a stream, and getInputStream decides whether the file is still usable or must
 * be refreshed through saveFileToCache, which downloads into the file and then reopens it. The
 * only constructor shown sets _useVersion to false, so the file's age against _cacheTime is what
 * decides a refresh. The last result is held in _data so a restarted loader can redeliver it
 * without loading again.
 */
package com.talvetix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.talvetix.util.SharedPreferencesEditorWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class CachedFileLoader<T> extends AsyncTaskLoader<T> {

	private static final String TAG = CachedFileLoader.class.getSimpleName();

	private final String _dataLink;
	private final String _cacheName;
	private final long _cacheTime;
	private final int _cacheVersion;
	private final boolean _useVersion;

	private final Context _context;

	private T _data;

	public CachedFileLoader(Context context, String cacheFileName, long cacheTime, String link) {
		super(context);
		_context = context;
		_cacheName = cacheFileName;
		_cacheVersion = 0;
		_cacheTime = cacheTime;
		_dataLink = link;
		_useVersion = false;
	}

	@Override
	public T loadInBackground() {

		InputStream inputStream = null;

		long startTime = System.currentTimeMillis();

		// HttpURLConnection reads the process-wide default handler, so installing a CookieManager
		// when none is set lets connections keep and send cookies.
		CookieHandler handler = CookieHandler.getDefault();
		if (handler == null) {
			Log.d(TAG, "CookieHandler is null");

			handler = new CookieManager();
			CookieHandler.setDefault(handler);
		}

		T result;

		try {

			// A null here means neither a cached nor a downloaded file could be opened.
			inputStream = getInputStream();
			if (inputStream == null) {
				try {
					// This fallback reads straight from the link and writes nothing to the cache.
					URLConnection connection = new URL(_dataLink).openConnection();
					inputStream = connection.getInputStream();
				} catch (IOException e) {
					Log.e(TAG, "IOException while opening data link: " + _dataLink, e);
				}
			}

			long stopTime = System.currentTimeMillis();
			Log.d(TAG, "Loaded stream: " + (stopTime - startTime));
			startTime = stopTime;

			if (inputStream == null) {
				return null;
			}

			result = createFromStream(inputStream);

			// A null parse deletes the cache file, so the next load downloads again rather than
			// re-reading content that could not be parsed.
			if (result == null) {
				removeCacheFile();
			}

		} finally {

			// This closes whichever stream was opened, including the cache file stream after
			// createFromStream has read it.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing input stream.", e);
				}
			}
		}

		// startTime was reset after the stream opened, so this time covers only parsing.
		long stopTime = System.currentTimeMillis();
		Log.d(TAG, "Created result: " + (stopTime - startTime));

		return result;
	}

	@Override
	public void deliverResult(T data) {

		// The result is kept even while stopped so onStartLoading can hand it back later.
		_data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		// When _dataLink is null, no load starts and the held value, possibly null, is delivered.
		if (_data == null && _dataLink != null) {
			// No data yet and a link to load from, so start a load.
			forceLoad();
		} else {
			deliverResult(_data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader has been stopped.
		onStopLoading();

		// Clearing the held data makes the next start load again.
		if (_data != null) {
			_data = null;
		}
	}

	private void removeCacheFile() {

		File cacheDir = _context.getCacheDir();
		File cacheFile = new File(cacheDir, _cacheName);
		cacheFile.delete();
	}

	private InputStream getInputStream() {

		File cacheDir = _context.getCacheDir();
		File cacheFile = new File(cacheDir, _cacheName);

		// A miss occurs when the file is absent or the required version exceeds the stored one,
		// which reads as -1 when none is stored; for example, version 2 against stored 1 downloads
		// again.
		if (_useVersion) {
			if (!cacheFile.exists() ||
					_cacheVersion > _context.getSharedPreferences("cachedFileLoaderPrefs", Context.MODE_PRIVATE).getInt(_cacheName, -1)) {
				Log.d(TAG, "Version Cache Miss");
				return saveFileToCache(cacheFile);
			} else {
				Log.d(TAG, "Version Cache Hit");
			}
		} else if ((System.currentTimeMillis() - cacheFile.lastModified()) > _cacheTime) {
			// lastModified is 0 for a missing file, so its age is the whole current time; with
			// _cacheTime 3600000 and a file written 7200000 ms ago, 7200000 > 3600000 forces a
			// refresh.
			return saveFileToCache(cacheFile);
		}

		try {
			// Reached when the file is fresh enough, or on a version hit.
			return new FileInputStream(cacheFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException getting input stream for cache: " + _cacheName, e);
		}

		return null;
	}

	/**
	 * Returns a stream on the cache file after trying to refresh it; if the connection fails but
	 * an older file exists, that older file is returned instead.
	 */
	private InputStream saveFileToCache(File cacheFile) {

		InputStream inStream = null;

		try {
			// Connect to Data Link
			URL dataUrl = new URL(_dataLink);
			URLConnection connection = dataUrl.openConnection();
			inStream = connection.getInputStream();
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException saving file to cache: " + _dataLink, e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "IOException connecting to data link: " + _dataLink, e);
			// An existing file is still read when the link cannot be reached.
			if (!cacheFile.exists()) {
				return null;
			}
		}

		// If we connected, download to local cache.
		if (inStream != null) {

			FileOutputStream fileStream = null;
			BufferedOutputStream outStream = null;

			try {

				fileStream = new FileOutputStream(cacheFile);
				outStream = new BufferedOutputStream(fileStream, 4096);

				byte[] data = new byte[4096];
				int bytesRead;

				// read returns -1 at end of stream; each pass copies up to 4096 bytes.
				while ((bytesRead = inStream.read(data, 0, data.length)) >= 0) {
					outStream.write(data, 0, bytesRead);
				}

				// The version is recorded only after the full copy, and the versioned check in
				// getInputStream compares against it.
				new SharedPreferencesEditorWrapper(_context.getSharedPreferences("cachedFileLoaderPrefs",
						Context.MODE_PRIVATE).edit()).putInt(_cacheName, _cacheVersion).apply();

			} catch (IOException e) {
				Log.e(TAG, "IOException saving file to cache: " + _dataLink + " to " + _cacheName, e);
				// A partial copy is not kept as if it were the whole file.
				cacheFile.delete();
			} finally {
				// The buffered stream is closed first so its remaining bytes are flushed into the
				// file stream before that is closed.
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException closing output stream.", e);
					}
				}
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException closing file stream.", e);
					}
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException closing input stream.", e);
					}
				}
			}
		}

		// By this point, if we downloaded the file, it is in local cache.  Convert this to
		// a stream and return it.
		try {
			// If a failed copy deleted the file, this throws FileNotFoundException and null is
			// returned.
			return new FileInputStream(cacheFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException getting input stream for downloaded file.", e);
		}

		return null;
	}

	/**
	 * Subclasses turn the stream into a result; returning null removes the cache file.
	 */
	protected abstract T createFromStream(InputStream inStream);
}
