/*
 * Shows schedule entries in the blog feed screen by replacing the loader with one that turns
 * schedule items into BlogFeedItem objects.
 */
package com.talvetix.core;

import android.content.Context;
import android.support.v4.content.Loader;

import com.talvetix.datatype.BlogFeedItem;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.ScheduleFeedItem;

import java.util.List;

public class ScheduleFeedFragment extends BlogFeedFragment {

	@Override
	protected Loader<List<BlogFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem) {
		return new ScheduleFeedItem.ScheduleAsBlogFeedItemLoader(context, feedNavigationItem);
	}

}
