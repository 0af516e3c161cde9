/*
 * Base for cached loaders whose result is a List of T.
 */
package com.talvetix.loader;

import java.util.List;

public abstract class CachedJsonArrayLoader<T> extends CachedFileLoader<List<T>> {

	private static final String TAG = CachedJsonArrayLoader.class.getSimpleName();

	protected CachedJsonArrayLoader() {
		// Passes no context, cache name or link, and a zero cache time.
		super(null, null, 0L, null);
	}
}
