/*
 * onActivityCreated sets up the adapter, hides the list and starts loader 0. The loader comes from
 * createLoader, given the "navigationItem" argument, and its result replaces the adapter's
 * contents and shows the list. A reset empties the adapter.
 */
package com.talvetix.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvetix.datatype.BlogFeedItem;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.weei.R;

import java.util.List;

/**
 * Lists the blog feed items of the feed that the "navigationItem" argument names: each row shows
 * the title, and the author with the date. Subclasses load other feeds as blog feed items by
 * overriding createLoader.
 */
public class BlogFeedFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<BlogFeedItem>> {

	private ArrayAdapter<BlogFeedItem> _adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_adapter = new ArrayAdapter<BlogFeedItem>(getActivity(), R.layout.feed_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// A row is inflated only when there is no recycled one to reuse.
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_list_item, parent, false);
				}
				// With an empty author the second line shows only the date, otherwise it reads
				// "author | date".
				BlogFeedItem item = getItem(position);
				((TextView) convertView.findViewById(R.id.feedItemTitle)).setText(item.getTitle());
				((TextView) convertView.findViewById(R.id.feedItemDate)).setText(TextUtils.isEmpty(item.getAuthor())
						? item.getDateString() : item.getAuthor() + " | " + item.getDateString());
				return convertView;
			}
		};
		setListAdapter(_adapter);
		// The list stays hidden behind its progress until the first load finishes.
		setListShown(false);
		// Loader id 0 with no args; when the fragment is recreated this reconnects to the existing
		// loader and its cached result.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The loader of the feed that feedNavigationItem names.
	 */
	protected Loader<List<BlogFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem) {
		return new BlogFeedItem.BlogFeedItemLoader(context, feedNavigationItem);
	}

	@Override
	public Loader<List<BlogFeedItem>> onCreateLoader(int id, Bundle args) {
		// Needs arguments that hold the "navigationItem" parcelable.
		return createLoader(getActivity(), (NavigationItem) getArguments().getParcelable("navigationItem"));
	}

	@Override
	public void onLoadFinished(Loader<List<BlogFeedItem>> loader, List<BlogFeedItem> items) {
		_adapter.clear();
		// A null result leaves an empty, shown list.
		if (items != null) {
			_adapter.addAll(items);
		}
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<BlogFeedItem>> loader) {
		// Drops the rows so the adapter keeps no data from the reset loader.
		_adapter.clear();
	}
}
