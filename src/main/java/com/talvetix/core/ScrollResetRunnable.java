package com.talvetix.core;

import android.widget.HorizontalScrollView;

/**
 * Simple Runnable to reset horizontal scroll view scrolling back
 * to the beginning.
 */
class ScrollResetRunnable implements Runnable
{
	HorizontalScrollView scrollView;
		
	@Override
	public void run()
	{
		// scrollView must be assigned before this runs; it is not checked for null.
		scrollView.smoothScrollTo(0, 0);
	}
}
