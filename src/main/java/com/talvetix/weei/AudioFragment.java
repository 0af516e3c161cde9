/*
 * Runs an audio screen with three tabs, where the first tab loads a podcast feed into the
 * fragment's list and the other two load audio items into an image grid whose cells open a
 * sub-fragment. The tab in use is stored only in the selected flags of the three buttons, and
 * update() reads those flags to choose and queue a request tagged with the fragment. Playback runs
 * in a bound media service. List taps start a podcast, and the podcast adapter hands over the
 * playing row's button and seek bar through onNewPlayView. Service broadcasts and checkMediaStatus
 * keep that button, the seek bar and a one-second progress poller in step. _isMediaInitialized
 * decides whether the play button resumes the current stream or starts it again.
 */
package com.talvetix.weei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.AudioItem;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.datatype.PodcastFeedRequest;

import java.util.List;

/**
 * The host activity must implement IAppFeatureProvider, which supplies the request queue, image
 * loader, analytics events, sharing and sub-fragment navigation used below.
 */
public class AudioFragment extends ListWithProgressFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
        Response.ErrorListener, Response.Listener<List<AudioItem>>, PodcastFeedItemAdapter.PodcastFeedListener
{
    private static final String TAG = AudioFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity; update, onStop and onActivityCreated all dereference
     * it, so it must be set before they run.
     */
    private IAppFeatureProvider _provider;

    private Button _latestButton;
    private Button _onDemandButton;
    private Button _podcastsButton;
    private GridView _gridView;

    private PodcastFeedItemAdapter _podcastAdapter;
    private AudioItemAdapter _audioAdapter;

    /**
     * Feed URLs resolved from string resources in onAttach; the latest feed is parsed as podcasts,
     * the other two as audio items.
     */
    private String _latestFeed;
    private String _onDemandFeed;
    private String _podcastsFeed;

    /**
     * Created with the fragment on the main thread, so the poller it runs may touch views
     * directly.
     */
    private Handler _handler = new Handler();
    /**
     * Controls of the row marked as playing, handed over by the podcast adapter; they stay null
     * until a playing row is drawn, hence the null checks wherever they are used.
     */
    private SeekBar _playingSeekBar;
    private ImageButton _playingPlayButton;
    /**
     * True while the service's stream is the podcast this screen marked as playing and it is
     * playing, buffering or paused; false after a stop or when another stream type takes over.
     */
    private boolean _isMediaInitialized = false;

    private MediaService _mediaService;
    private Runnable _counterUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing any pending copy first keeps repeated posts from stacking into several
            // one-second loops.
            _handler.removeCallbacks(this);
            if (_mediaService != null && _playingSeekBar != null) {
                _playingSeekBar.setProgress(_mediaService.getCurrentPosition());
                // Reschedules only while the service and seek bar exist, so clearing _mediaService
                // in onStop ends the loop at its next tick.
                _handler.postDelayed(this, 1000);
            }
        }
    };
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service is bound in-process and returns its LocalBinder.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            // The service may already be playing something, so the row whose media link matches
            // its stream is found and marked.
            checkMediaStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("com.quavaren.media.STREAM_TYPE");
            // A missing extra gives a null type, which the PODCAST comparisons below treat as not
            // a podcast; valueOf throws for a name that is not a constant of the enum.
            MediaService.StreamType streamType = type == null ? null
                    : MediaService.StreamType.valueOf(type);

            switch (intent.getAction()) {
                case "com.quavaren.media.BUFFERING":
                    // Buffering that was not started here as a podcast resets this screen to
                    // stopped; otherwise the row shows as playing without starting the poller,
                    // since the position is not advancing yet.
                    if (!_isMediaInitialized || streamType != MediaService.StreamType.PODCAST) {
                        _isMediaInitialized = false;
                        showStopped(false);
                    } else {
                        showPlaying(true);
                    }
                    break;

                case "com.quavaren.media.BUFFERING_UPDATE":
                    if (_isMediaInitialized && streamType == MediaService.StreamType.PODCAST
                            && _playingSeekBar != null) {
                        // The buffered percentage is scaled to the bar's range, so 40 percent with
                        // a max of 300000 gives a secondary progress of 120000.
                        int max = _playingSeekBar.getMax();
                        _playingSeekBar.setSecondaryProgress(
                                intent.getIntExtra("com.quavaren.media.BUFFERING_PERCENT", 0)
                                        * max / 100);
                    }
                    break;

                case "com.quavaren.media.PLAYING":
                    if (!_isMediaInitialized || streamType != MediaService.StreamType.PODCAST) {
                        _isMediaInitialized = false;
                        showStopped(false);
                    } else {
                        // Sets the bar's max to the duration so that positions written by the
                        // poller line up with it.
                        showPlaying(false);
                        if (_mediaService != null && _playingSeekBar != null) {
                            _playingSeekBar.setMax(_mediaService.getDuration());
                        }
                    }
                    break;

                case "com.quavaren.media.PAUSED":
                    // Pausing leaves _isMediaInitialized set, so the bar keeps its position and
                    // the next press of the play button resumes instead of restarting.
                    showStopped(true);
                    break;

                case "com.quavaren.media.STOPPED":
                    // Clearing the flag first makes showStopped reset both progress values to
                    // zero.
                    _isMediaInitialized = false;
                    showStopped(true);
                    break;
            }
        }
    };
    /**
     * Handles the latest tab: the grid is emptied and hidden so the list shows, and
     * checkMediaStatus marks the row the service is already playing within the new data.
     */
    private Response.Listener<List<PodcastFeedItem>> _podcastListener
            = new Response.Listener<List<PodcastFeedItem>>()
    {
        @Override
        public void onResponse(List<PodcastFeedItem> response) {
            _audioAdapter.clear();
            _podcastAdapter.setData(response);
            _gridView.setVisibility(View.GONE);
            checkMediaStatus();
            // Animates only when the fragment is resumed; a response arriving earlier shows the
            // list at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }
    };


    /**
     * Each factory stores a tab index (0 latest, 1 on demand, 2 podcasts) that onCreateView turns
     * into a selected button.
     */
    public static AudioFragment newInstance() {
        return newInstance(0);
    }

    public static AudioFragment newOnDemandInstance() {
        return newInstance(1);
    }

    public static AudioFragment newPodcastsInstance() {
        return newInstance(2);
    }

    private static AudioFragment newInstance(int defaultTab) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle(1);
        args.putInt("defaultTab", defaultTab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing if the tab is already selected; buttons exist only after onCreateView, so
     * calling this earlier fails. Unlike a tap, this path reports no analytics event.
     */
    public void showOnDemand() {
        if (!_onDemandButton.isSelected()) {
            _latestButton.setSelected(false);
            _onDemandButton.setSelected(true);
            _podcastsButton.setSelected(false);
            update();
        }
    }

    public void showPodcasts() {
        if (!_podcastsButton.isSelected()) {
            _latestButton.setSelected(false);
            _onDemandButton.setSelected(false);
            _podcastsButton.setSelected(true);
            update();
        }
    }

    public AudioFragment() {
        // The layout is inflated by ListWithProgressFragment, which also provides the list and the
        // progress switching.
        super(R.layout.fragment_audio);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity.
            _provider = (IAppFeatureProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException (activity.toString()
                    + " must implemement IAppFeatureProvider.");
        }

        _latestFeed = getString(R.string.settings_audio_latest_feed);
        _onDemandFeed = getString(R.string.settings_audio_on_demand_feed);
        _podcastsFeed = getString(R.string.settings_audio_podcasts_feed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            _gridView = (GridView)view.findViewById(R.id.audioGrid);
            _gridView.setOnItemClickListener(this);

            _latestButton = (Button)view.findViewById(R.id.audioLatestButton);
            _latestButton.setOnClickListener(this);
            _onDemandButton = (Button)view.findViewById(R.id.audioOnDemandButton);
            _onDemandButton.setOnClickListener(this);
            _podcastsButton = (Button)view.findViewById(R.id.audioPodcastsButton);
            _podcastsButton.setOnClickListener(this);

            // An index other than 0 to 2 leaves no button selected; update then reaches its else
            // branch with on demand unselected and loads the podcasts feed.
            switch (getArguments().getInt("defaultTab")) {
                case 0:
                    _latestButton.setSelected(true);
                    break;
                case 1:
                    _onDemandButton.setSelected(true);
                    break;
                case 2:
                    _podcastsButton.setSelected(true);
                    break;
                default:
                    break;
            }

            // The refresh menu is registered only when a view was actually inflated.
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapters need the activity, so they are created here rather than in onCreateView;
        // the fragment is passed as the podcast adapter's listener.
        _podcastAdapter = new PodcastFeedItemAdapter(getActivity(), this, this);
        _audioAdapter = new AudioItemAdapter(getActivity(), _provider.getImageLoader());
        // The list and the grid are both attached; which one the user sees depends only on the
        // grid's visibility, set by the response handlers.
        setListAdapter(_podcastAdapter);
        _gridView.setAdapter(_audioAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        Intent mediaServiceIntent = new Intent(context, MediaService.class);
        // Starting the service as well as binding it keeps it alive after onStop unbinds, so
        // playback continues off this screen.
        context.startService(mediaServiceIntent);
        context.bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.quavaren.media.BUFFERING");
        playerFilter.addAction("com.quavaren.media.BUFFERING_UPDATE");
        playerFilter.addAction("com.quavaren.media.PLAYING");
        playerFilter.addAction("com.quavaren.media.PAUSED");
        playerFilter.addAction("com.quavaren.media.STOPPED");
        // A local broadcast manager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, playerFilter);
        // Each start reloads the current tab, which also refreshes the playing row through the
        // response handlers.
        update();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every queued request tagged with this fragment so no response reaches it while
        // stopped.
        _provider.getRequestQueue().cancelAll(this);
        Context context = getActivity();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
        // Unbinding does not call onServiceDisconnected, so the reference is cleared here.
        // onStart always binds, so this releases the binding even before it connected.
        context.unbindService(_mediaServiceConnection);
        _mediaService = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Refresh reloads whichever tab is selected.
            update();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap is ignored until the service is bound and when it hits the row already playing.
        if (_mediaService != null && position != _podcastAdapter.getPlayingPosition()) {
            if (_playingSeekBar != null) {
                // Clears the bar of the previous row before the marked position moves to the new
                // one.
                _playingSeekBar.setProgress(0);
                _playingSeekBar.setSecondaryProgress(0);
            }
            _podcastAdapter.setPlayingPosition(position);
            PodcastFeedItem podcastFeedItem = _podcastAdapter.getItem(position);
            // The flag is set before the play request so the BUFFERING and PLAYING broadcasts that
            // follow are accepted as this screen's podcast.
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(podcastFeedItem.getMediaLink()),
                    podcastFeedItem.getTitle());
            getListView().setSelection(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A grid tap opens a sub-fragment with the item's title, URL and image.
        AudioItem item = _audioAdapter.getItem(position);
        _provider.showSubFragment(AudioListFragment.newInstance(item.getTitle(), item.getUrl(),
                item.getImage()), "audio list");
    }

    @Override
    public void onClick(View view) {
        // The playing row's button is checked first; any other view already selected is ignored,
        // so tapping the active tab does nothing.
        if (view == _playingPlayButton) {
            doTogglePlayButton();
        } else if (!view.isSelected()) {
            switch (view.getId()) {
                case R.id.audioLatestButton:
                    _latestButton.setSelected(true);
                    _onDemandButton.setSelected(false);
                    _podcastsButton.setSelected(false);
                    // The button text names the section, and the analytics label is a resource
                    // prefix followed by that text.
                    String sectionName = ((TextView)view).getText().toString();
                    String label = getString(R.string.quantcast_audio_label) + sectionName;
                    _provider.tagEvent(R.string.localytics_audio, R.string.quantcast_audio,
                            sectionName, new String[] { label });
                    update();
                    break;
                case R.id.audioOnDemandButton:
                    _latestButton.setSelected(false);
                    _onDemandButton.setSelected(true);
                    _podcastsButton.setSelected(false);
                    sectionName = ((TextView)view).getText().toString();
                    label = getString(R.string.quantcast_audio_label) + sectionName;
                    _provider.tagEvent(R.string.localytics_audio, R.string.quantcast_audio,
                            sectionName, new String[] { label });
                    update();
                    break;
                case R.id.audioPodcastsButton:
                    _latestButton.setSelected(false);
                    _onDemandButton.setSelected(false);
                    _podcastsButton.setSelected(true);
                    sectionName = ((TextView)view).getText().toString();
                    label = getString(R.string.quantcast_audio_label) + sectionName;
                    _provider.tagEvent(R.string.localytics_audio, R.string.quantcast_audio,
                            sectionName, new String[] { label });
                    update();
                    break;
                default:
                    // Any other unselected view carrying a podcast item as its tag is a share
                    // button for that item.
                    if (view.getTag() instanceof PodcastFeedItem) {
                        doShare((PodcastFeedItem)view.getTag());
                    }
                    break;
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both adapters are cleared so no stale content remains, and the list is shown so the
        // progress indicator goes away; the grid's visibility is left as it was.
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        _podcastAdapter.clear();
        _audioAdapter.clear();
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onResponse(List<AudioItem> response) {
        // Empties the podcast list and shows the grid over it with the new items.
        _podcastAdapter.clear();
        _audioAdapter.setData(response);
        _gridView.setVisibility(View.VISIBLE);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the poller's setProgress calls arrive with fromUser false,
        // so they never seek back into the service.
        if (fromUser && _mediaService != null) {
            _mediaService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onNewPlayView(ImageButton playButton, SeekBar progress) {
        _playingPlayButton = playButton;
        playButton.setOnClickListener(this);
        _playingSeekBar = progress;
        progress.setOnSeekBarChangeListener(this);
        checkMediaStatus();
    }

    private void checkMediaStatus() {
        // The adapter is null until onActivityCreated, while the service can connect earlier, so
        // both callers may reach here first.
        if (_podcastAdapter != null) {
            if (_mediaService == null) {
                // With no service bound, no row is marked as playing.
                _podcastAdapter.setPlayingPosition(-1);
            } else {
                String playingStream = _mediaService.getStreamUrl();
                PodcastFeedItem playingItem = _podcastAdapter.getPlayingItem();
                if (playingItem == null) {
                    // Linear scan of the feed; when several rows share the stream's link, the
                    // first is marked and scrolled to.
                    for (int i = 0; i < _podcastAdapter.getCount(); i++) {
                        String mediaLink = _podcastAdapter.getItem(i).getMediaLink();
                        if (mediaLink.equals(playingStream)) {
                            _podcastAdapter.setPlayingPosition(i);
                            getListView().setSelection(i);
                            break;
                        }
                    }
                } else if (playingItem.getMediaLink().equals(playingStream)) {
                    // A matching row that is playing sets the bar's range, marks the stream as
                    // this screen's and starts the poller.
                    if (_mediaService.isPlaying()) {
                        if (_playingSeekBar != null) {
                            _playingSeekBar.setMax(_mediaService.getDuration());
                        }
                        _isMediaInitialized = true;
                        showPlaying(false);
                    } else {
                        // Not playing: the flag follows whether the service is paused, and a
                        // paused stream gets its bar position back.
                        _isMediaInitialized = _mediaService.isPaused();
                        if (_isMediaInitialized && _playingSeekBar != null) {
                            _playingSeekBar.setMax(_mediaService.getDuration());
                            _playingSeekBar.setProgress(_mediaService.getCurrentPosition());
                        }
                        showStopped(false);
                    }
                    getListView().setSelection(_podcastAdapter.getPlayingPosition());
                } else {
                    // The marked row no longer matches the service's stream, so it is shown
                    // stopped and the next press starts it again.
                    _isMediaInitialized = false;
                    showStopped(false);
                }
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        // Acts only when a row is marked; while buffering the poller is not started, but the
        // button still shows as playing.
        if (_podcastAdapter.getPlayingPosition() >= 0) {
            if (!isBuffering) {
                _handler.removeCallbacks(_counterUpdater);
                _handler.post(_counterUpdater);
            }
            if (_playingPlayButton != null) {
                _playingPlayButton.setSelected(true);
            }
        }
    }

    private void showStopped(boolean fromBroadcast) {
        // Stops the poller in every case, even when no play button is attached.
        _handler.removeCallbacks(_counterUpdater);
        if (_playingPlayButton != null) {
            _playingPlayButton.setSelected(false);
            // The seek bar is assumed present here because onNewPlayView sets it together with the
            // play button.
            if (!_isMediaInitialized) {
                _playingSeekBar.setProgress(0);
                _playingSeekBar.setSecondaryProgress(0);
            }
        }
    }

    /**
     * A selected button means playing, so it pauses. Otherwise the flag decides between starting
     * the marked row's podcast from the beginning and resuming a paused stream.
     */
    private void doTogglePlayButton() {
        if (_mediaService != null && _playingPlayButton != null) {
            if (_playingPlayButton.isSelected()) {
                MediaService.pause(getActivity());
            } else if (!_isMediaInitialized) {
                _isMediaInitialized = true;
                PodcastFeedItem item = _podcastAdapter.getPlayingItem();
                MediaService.playPodcast(getActivity(), Uri.parse(item.getMediaLink()), item.getTitle());
            } else {
                MediaService.resume(getActivity());
            }
        }
    }

    /**
     * Shows progress, drops any request still in flight from an earlier tab, then picks a request
     * from the selected button.
     */
    private void update() {
        if (isResumed()) {
            setListShown(false);
        } else {
            setListShownNoAnimation(false);
        }
        _provider.getRequestQueue().cancelAll(this);
        Request<?> request;
        if (_latestButton.isSelected()) {
            // The latest tab alone uses the podcast parser and its own listener; the others use
            // this fragment for both success and error, choosing the on-demand feed when that
            // button is selected and the podcasts feed otherwise.
            request = new PodcastFeedRequest(_latestFeed, _podcastListener, this);
        } else {
            request = new AudioItem.AudioItemRequest(_onDemandButton.isSelected()
                    ? _onDemandFeed : _podcastsFeed, this, this);
        }
        // The tag lets cancelAll in onStop and the next update find this request.
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    private void doShare(PodcastFeedItem podcastFeedItem) {
        // Shares the item's title and page link rather than its media link.
        _provider.shareItem(podcastFeedItem.getTitle(), podcastFeedItem.getLink());
    }


    /**
     * Grid adapter where each cell is a network image view showing the item's image.
     */
    private static class AudioItemAdapter extends ArrayAdapter<AudioItem> {
        private final LayoutInflater _inflater;
        private final ImageLoader _imageLoader;

        public AudioItemAdapter(Context context, ImageLoader imageLoader) {
            super(context, R.layout.audio_list_item);
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _imageLoader = imageLoader;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<AudioItem> data) {
            clear();
            if (data != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    addAll(data);
                } else {
                    for (AudioItem item : data) {
                        add(item);
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NetworkImageView view;
            // Reuses a recycled cell when one is given and inflates a new one otherwise.
            if (convertView == null) {
                view = (NetworkImageView)_inflater.inflate(R.layout.audio_list_item, parent, false);
            } else {
                view = (NetworkImageView)convertView;
            }

            AudioItem item = getItem(position);
            // The title becomes the content description, since the cell shows only an image.
            view.setContentDescription(item.getTitle());
            view.setImageUrl(item.getImage(), _imageLoader);
            return view;
        }
    }
}
