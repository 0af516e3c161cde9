/*
 * Shows a home screen that embeds a ScoreViewFragment as a child and an image that opens an
 * external download page in the browser. The host activity must implement IAppFeatureProvider. Its
 * shared Volley queue is used to cancel requests tagged with this fragment on start, on stop and
 * after clicks, all through update or directly. Feed URLs are read from resources on attach, and
 * Volley responses replace the contents of one of two adapters.
 */
package com.talvetix.weei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talvetix.datatype.NewsFeedItem;

import java.util.List;

/**
 * Home page fragment with a scores scroller and a link to the new app.
 *
 */
public class HomeFragment extends Fragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<List<NewsFeedItem>> {
	
	private static final String TAG = HomeFragment.class.getSimpleName();

	private ArrayAdapter<NewsFeedItem> _adapter;
	private NewsFeedItemAdapter _columnsAdapter;
	private Button _columnsButton;
	private IAppFeatureProvider _provider;
	
	private String
	_justInFeed,
	_nationalStoriesFeed,
	_columnsFeed;
private ImageView mNewAppLink;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails fast with a clearer message when the host lacks the interface.
			_provider = (IAppFeatureProvider) activity;
		} catch(ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		
		_justInFeed = getString(R.string.settings_just_in_feed);
		_nationalStoriesFeed = getString(R.string.settings_national_stories_feed);
		_columnsFeed = getString(R.string.settings_home_columns_feed);
	}
	
	public HomeFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.fragment_home, container, false);
		
		// Insert Scroller Fragment, once: when the view is created again, the child manager brings
		// it back.
		if (getChildFragmentManager().findFragmentByTag("home scores") == null)
			getChildFragmentManager().beginTransaction()
			.add(R.id.homeScoresContainer, new ScoreViewFragment(), "home scores")
			.commit();
		
		setHasOptionsMenu(true);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The image is looked up in the activity's view hierarchy, and this fragment handles its
		// clicks.
		mNewAppLink = (ImageView) getActivity().findViewById(R.id.home_download_image);
		mNewAppLink.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both adapters are built here because they need the activity as context.
		_adapter = new ArrayAdapter<NewsFeedItem>(getActivity(), R.layout.news_list_item);
		_columnsAdapter = new NewsFeedItemAdapter(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		update();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// cancelAll(this) drops every queued request tagged with this fragment, so no response is
		// delivered after stop.
		_provider.getRequestQueue().cancelAll(this);
	}

	
	/*
	 * Refresh
	 */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_refresh) {
			// Returning true marks the refresh item as handled.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * Click Handlers
	 */
	
	@Override
	public void onClick(View v) {
		// Selected views are ignored; for any other view the click is handled and then update()
		// runs.
		if(!v.isSelected()) {
			int id = v.getId();

			switch(id) {
				case R.id.home_download_image:
					showNewAppPage();
					break;
			}
			
			update();
		}
	}
	
	private void showNewAppPage() {
	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.broadcaster.example/clip-download"));
	startActivity(browserIntent);
}
	
	/*
	 * Response Handlers
	 */
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
		// On error the list is emptied rather than left showing old items.
		_adapter.clear();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResponse(List<NewsFeedItem> response) {
		// The columns button's selected state decides which adapter the response fills; each
		// adapter is cleared first, so a response replaces its contents.
		if(_columnsButton.isSelected()) {
			_columnsAdapter.clear();

			// ArrayAdapter.addAll(Collection) exists only from API 11, so older devices add the
			// items one by one.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_columnsAdapter.addAll(response);
			} else {
				for(NewsFeedItem item : response) {
					_columnsAdapter.add(item);
				}
			}
		} else {
			// Clear adapter then add items
			_adapter.clear();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_adapter.addAll(response);
			} else {
				for(NewsFeedItem item : response) {
					_adapter.add(item);
				}
			}
		}
	}
	
	private void update() {
		// Cancels outstanding requests tagged with this fragment on the shared queue.
		_provider.getRequestQueue().cancelAll(this);
	}
	
}
