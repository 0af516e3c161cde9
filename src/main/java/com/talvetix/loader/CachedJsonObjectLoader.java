/*
 * Base for cached loaders whose result is a single T.
 */
package com.talvetix.loader;

public abstract class CachedJsonObjectLoader<T> extends CachedFileLoader<T> {

	private static final String TAG = CachedJsonObjectLoader.class.getSimpleName();

	protected CachedJsonObjectLoader() {
		// Passes no context, cache name or link, and a zero cache time.
		super(null, null, 0L, null);
	}
}
