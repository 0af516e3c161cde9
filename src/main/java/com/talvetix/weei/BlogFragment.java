/*
 * Lists blog posts from a feed URL taken from string resources, fetching through the host's
 * request queue on each start and on refresh. A tapped post opens in a StoryFragment shown through
 * the provider. Requests carry this fragment as their tag so onStop can cancel them. Each response
 * fills the adapter, and an error empties it; either way the list then replaces the progress view.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.xml.ValueIdentifier;

import java.util.List;

public class BlogFragment extends ListWithProgressFragment
      implements Response.ErrorListener, Response.Listener<List<NewsFeedItem>> {
   private static final String TAG = BlogFragment.class.getSimpleName();

   private IAppFeatureProvider _provider;

   private String _feed;

   private NewsFeedItemAdapter _adapter;

   public BlogFragment() {
      super(R.layout.fragment_blog);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         _provider = (IAppFeatureProvider) activity;
      } catch (ClassCastException ex) {
         throw new ClassCastException(activity.toString() + " must implemement IAppFeatureProvider.");
      }

      // The feed URL is read after attach, once resources are reachable through the activity.
      _feed = getString(R.string.settings_thornography_feed);

      setHasOptionsMenu(true);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Created before onStart so the first response has an adapter to fill.
      _adapter = new NewsFeedItemAdapter(getActivity());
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

      // Pending requests tagged with this fragment are dropped so no response arrives after stop.
      _provider.getRequestQueue().cancelAll(this);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.refresh, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      if (item.getItemId() == R.id.action_refresh) {
         update();
      } else {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      NewsFeedItem item = _adapter.getItem(position);

      // The story opens under the blog's title, with the action bar colour and title line
      // drawable.
      StoryFragment fragment = StoryFragment.newInstance(
            getString(R.string.menu_thornography_blog),
            getResources().getColor(R.color.action_bar_background),
            R.drawable.title_line, item);

      _provider.showSubFragment(fragment, "news story");
   }

   @Override
   public void onErrorResponse(VolleyError error) {
      Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
      // On failure the list is emptied and shown, so the progress view never stays up.
      _adapter.clear();

      if (isResumed()) {
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }
   }

   @Override
   public void onResponse(List<NewsFeedItem> response) {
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

      NewsFeedItem.Tags tags = new NewsFeedItem.Tags();
      // Post descriptions come from the content:encoded element instead of the default description
      // tag.
      tags.descriptionIdentifier = new ValueIdentifier("content:encoded");
      NewsFeedItem.NewsFeedRequest request = new NewsFeedItem.NewsFeedRequest(_feed,
            tags, this, this);
      // The tag lets onStop cancel this request.
      request.setTag(this);
      _provider.getRequestQueue().add(request);
   }
}
