/*
 * Shows a grid of audio shows loaded from a feed address held in a string resource, and opens a
 * ShowFragment for the tapped show through the host activity. The feed is requested on every start
 * and cancelled on stop; the response fills an array adapter that draws each show as a network
 * image tile. The progress indicator from ListWithProgressFragment covers the grid while the
 * request runs and is removed on both success and failure.
 */
package com.talvetix.weei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.AudioShowItem;

import java.util.List;

public class ShowsFragment extends ListWithProgressFragment
        implements AdapterView.OnItemClickListener,
                    Response.ErrorListener, Response.Listener<List<AudioShowItem>> {
    private static final String TAG = ShowsFragment.class.getSimpleName();

    private IAppFeatureProvider _provider;
    /**
     * Read in onAttach, where the fragment is attached and string resources can be loaded.
     */
    private String _feed;

    private GridView _gridView;
    private AudioShowAdapter _audioAdapter;

    public ShowsFragment() {
        super(R.layout.fragment_shows);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            _provider = (IAppFeatureProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implemement IAppFeatureProvider."
            );
        }

        _feed = getString(R.string.settings_shows_feed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        if (rv == null) {
            return null;
        }

        _gridView = (GridView) rv.findViewById(R.id.showsGrid);
        // Taps arrive through the grid's item listener, not the list click of the superclass.
        _gridView.setOnItemClickListener(this);

        return rv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built once the activity exists, with the provider's shared image loader for the tiles.
        _audioAdapter = new AudioShowAdapter(getActivity(),
                                             _provider.getImageLoader());
        _gridView.setAdapter(_audioAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        update();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the feed request that update tagged with this fragment, so no response arrives
        // after stop.
        _provider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        AudioShowItem item = _audioAdapter.getItem(position);
        // The chosen show is handed to the host, which displays its detail fragment under the tag
        // "show".
        _provider.showSubFragment(ShowFragment.newInstance(item), "show");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // On failure the grid is emptied but still shown, which replaces the progress indicator.
        _audioAdapter.clear();

        if (isResumed()){
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onResponse(List<AudioShowItem> data) {
        _audioAdapter.setData(data);
        // Make sure it's visible
        _gridView.setVisibility(View.VISIBLE);

        if (isResumed()){
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Shows progress, cancels any earlier request of this fragment and queues a new one tagged
     * with this; the fragment is both the success and the error listener.
     */
    private void update() {
        if (isResumed()){
            setListShown(false);
        } else {
            setListShownNoAnimation(false);
        }

        _provider.getRequestQueue().cancelAll(this);
        AudioShowItem.AudioShowRequest request
                = new AudioShowItem.AudioShowRequest(_feed, this, this);
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    /**
     * Holds the show list for the grid; setData replaces the whole contents.
     */
    private static class AudioShowAdapter extends ArrayAdapter<AudioShowItem> {

        private final LayoutInflater _inflater;
        private final ImageLoader _imageLoader;

        public AudioShowAdapter(Context context, ImageLoader imageLoader) {
            super(context, R.layout.show_list_item);
            _inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            _imageLoader = imageLoader;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<AudioShowItem> data) {
            // Old items are cleared first, so null data leaves the grid empty.
            clear();
            if (data != null) {
                // addAll exists only from Honeycomb on, so older versions add items one at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (AudioShowItem item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NetworkImageView rv;

            // A recycled view is reused as is; the item layout's root must be a NetworkImageView
            // for these casts to hold.
            if (convertView == null) {
                rv = (NetworkImageView) _inflater.inflate(R.layout.show_list_item,
                        parent, false);
            } else {
                rv = (NetworkImageView) convertView;
            }

            AudioShowItem item = getItem(position);
            rv.setContentDescription(item.getTitle());
            // Setting a new URL on a recycled view replaces the image it showed before.
            rv.setImageUrl(item.getImage(), _imageLoader);
            return rv;
        }
    }
}
