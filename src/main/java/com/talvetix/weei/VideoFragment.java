/*
 * Shows a list of video feed items loaded from one feed URL kept in a string resource. update()
 * runs on each start and on the refresh menu item: it shows the progress view and queues a Volley
 * request tagged with this fragment. The response fills the adapter, and onStop cancels the
 * request by tag. Clicking a row opens its link in WebActivity with the title hidden. Each row's
 * share button carries its item as its tag, so onClick can pass the title and link to the
 * provider.
 */
package com.talvetix.weei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.activity.WebActivity;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.YouTubeJsonFeedItem;

import java.util.List;

public class VideoFragment extends ListWithProgressFragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<List<YouTubeJsonFeedItem>> {

	private static final String TAG = VideoFragment.class.getSimpleName();

	private IAppFeatureProvider _provider;
	private VideoFeedItemAdapter _adapter;

	private String _feed;

	public VideoFragment() {
		super(R.layout.fragment_video);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_provider = (IAppFeatureProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implemement IAppFeatureProvider.");
		}

		_feed = getString(R.string.settings_video_feed);
		
		// Adds the refresh item inflated in onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter loads thumbnails with the provider's ImageLoader and sends share clicks to
		// this fragment.
		_adapter = new VideoFeedItemAdapter(getActivity(), _provider.getImageLoader(), this);
		setListAdapter(_adapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		update();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Drops the pending feed request, so no listener fires after stop.
		_provider.getRequestQueue().cancelAll(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.action_refresh) {
			update();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		YouTubeJsonFeedItem item = _adapter.getItem(position);
		
		Intent intent = new Intent(getActivity(), WebActivity.class);
		// WebActivity receives the item's link and a flag to hide the title.
		intent.putExtra("link", item.getLink());
		intent.putExtra("hideTitle", true);
		
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only share buttons carry an item tag, which getView sets for each row.
		if (v.getTag() instanceof YouTubeJsonFeedItem)
			doShare((YouTubeJsonFeedItem) v.getTag());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
		// On failure the list is emptied and shown, replacing the progress view.
		_adapter.clear();
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onResponse(List<YouTubeJsonFeedItem> response) {
		_adapter.setData(response);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	private void update() {
		if (isResumed()) {
			setListShown(false);
		} else {
			setListShownNoAnimation(false);
		}

		YouTubeJsonFeedItem.YouTubeJsonRequest request = new YouTubeJsonFeedItem.YouTubeJsonRequest(_feed, this, this);
		// The tag lets cancelAll(this) in onStop find this request.
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	private void doShare(YouTubeJsonFeedItem item) {
		_provider.shareItem(item.getTitle(), item.getLink());
	}
	
	private static class VideoFeedItemAdapter extends ArrayAdapter<YouTubeJsonFeedItem> {
		
		private final LayoutInflater _inflater;
		private final ImageLoader _imageLoader;
		private final View.OnClickListener _shareClickListener;
		
		public VideoFeedItemAdapter(Context context, ImageLoader imageLoader,
				View.OnClickListener shareClickListener) {
			super(context, R.layout.video_list_item);
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_imageLoader = imageLoader;
			_shareClickListener = shareClickListener;
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void setData(List<YouTubeJsonFeedItem> data) {
			// Always clears first, so null data leaves an empty list rather than stale items.
			clear();
			if (data != null) {
				// ArrayAdapter.addAll exists only from API 11; older devices add the items one at
				// a time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					addAll(data);
				} else {
					for (YouTubeJsonFeedItem item : data) {
						add(item);
					}
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.video_list_item, parent, false);
			}
			
			YouTubeJsonFeedItem item = getItem(position);
			// Holder.get returns the Holder stored as the view's tag when there is one; otherwise
			// it looks the child views up again.
			Holder holder = Holder.get(convertView, _shareClickListener);
			holder.title.setText(item.getTitle());
			holder.date.setText(item.getDateString(StoryFragment.DATE_OUTPUT_FORMAT));
			holder.thumbnail.setImageUrl(item.getThumbnailLink(), _imageLoader);
			// The share button's tag is what VideoFragment.onClick reads to know which item to
			// share.
			holder.shareButton.setTag(item);
			
			return convertView;
		}
		
		private static final class Holder {
			
			public final TextView title;
			public final TextView date;
			public final NetworkImageView thumbnail;
			public final ImageButton shareButton;
			
			public static Holder get(View v, View.OnClickListener shareClickListener) {
				return (v.getTag() instanceof Holder) ? (Holder)v.getTag() : new Holder(v, shareClickListener);
			}
			
			private Holder(View v, View.OnClickListener shareClickListener) {
				title = (TextView)v.findViewById(R.id.videoItemTitle);
				date = (TextView)v.findViewById(R.id.videoItemDate);
				thumbnail = (NetworkImageView)v.findViewById(R.id.videoItemThumbnail);
				shareButton = (ImageButton)v.findViewById(R.id.videoItemShareButton);
				shareButton.setOnClickListener(shareClickListener);
				// A focusable child in a list row would stop the row itself from receiving
				// onListItemClick, so the share button is made non-focusable.
				shareButton.setFocusable(false);
				shareButton.setFocusableInTouchMode(false);
			}
			
		}
		
	}

}
