package com.talvetix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader with the whole start, deliver and reset cycle: it keeps the last result,
 * hands it back on a restart instead of loading again, and drops it on reset.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	protected D _data;

	public CompleteAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		_data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (_data == null) {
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
		onStopLoading();
		_data = null;
	}
}
