/*
 * Shows an opinion news feed as a list with a progress indicator, loaded through the host
 * activity's request queue. onAttach casts the host to IAppFeatureProvider and reads the feed URL,
 * and the adapter is created once the activity exists. Each start and each refresh menu click
 * hides the list and queues an OpinionsFeedRequest tagged with this fragment. The response or
 * error callback then fills or clears the adapter and shows the list again. Stopping cancels every
 * request carrying that tag, and tapping a row opens the item in a StoryFragment through the
 * provider.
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

import java.util.List;

public class OpinionFragment extends ListWithProgressFragment implements Response.ErrorListener,
        Response.Listener<List<NewsFeedItem>>{
    private static final String TAG = OpinionFragment.class.getSimpleName();

    private String _feed;
    private IAppFeatureProvider _provider;
    private NewsFeedItemAdapter _adapter;

    public OpinionFragment() {
        super(R.layout.fragment_opinion);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the activity.
            _provider = (IAppFeatureProvider)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implemement IAppFeatureProvider.");
        }

        _feed = getString(R.string.settings_opinions_feed);
        // Needed so onCreateOptionsMenu is called and the refresh item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because it needs the activity as context; onStart runs after this, so a
        // response always finds an adapter to fill.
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
        // Removes requests tagged in update(), so neither listener callback runs against a stopped
        // fragment.
        _provider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_refresh) {
            update();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        NewsFeedItem newsFeedItem = _adapter.getItem(position);
        StoryFragment fragment = StoryFragment.newInstance(getString(R.string.menu_opinion),
                getResources().getColor(R.color.action_bar_background),
                R.drawable.title_line, newsFeedItem);
        _provider.showSubFragment(fragment, "news story");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);

        // A failed load empties the list instead of keeping old items, and the list is still shown
        // so the progress indicator does not stay up.
        _adapter.clear();
        // The list animates only while resumed; from onStart, before resume, it switches without
        // animation.
        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onResponse(List<NewsFeedItem> response) {
        _adapter.setData(response);
        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }
    }

    private void update() {
        if (isResumed()) {
            setListShown(false);
        }
        else {
            setListShownNoAnimation(false);
        }

        // This fragment serves as both the success and the error listener.
        OpinionsFeedRequest feedRequest = new OpinionsFeedRequest(_feed, this, this);
        feedRequest.setTag(this);
        _provider.getRequestQueue().add(feedRequest);
    }
}
