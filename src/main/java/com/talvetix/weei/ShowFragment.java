/*
 * Shows one audio show passed in the arguments bundle: a header image, optional phone, text and
 * social contact links, and a list of podcast episodes loaded over the network and played through
 * a bound media service. onStart starts and binds the service, registers for the service's local
 * playback broadcasts and requests the feed, and onStop undoes all three. Episode data, the
 * service binding and the controls of the playing row can arrive in any order, so each arrival
 * calls checkMediaStatus to match the selected row, play button and seek bar with what the service
 * is streaming. The _isMediaInitialized flag decides whether the play button starts a new stream
 * or resumes one.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.talvetix.activity.WebActivity;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.AudioShowItem;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.datatype.PodcastFeedRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for clicks, seek bar drags, feed responses and adapter
 * callbacks, so onClick tells the sources apart by view id and tag.
 */
public class ShowFragment extends ListWithProgressFragment implements
                View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                Response.ErrorListener, Response.Listener<List<PodcastFeedItem>>,
                PodcastFeedItemAdapter.PodcastFeedListener {
    private static final String TAG = ShowFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach; it supplies the image loader, the request queue and
     * sharing.
     */
    private IAppFeatureProvider _provider;
    /**
     * Read in onAttach, so it is set before onCreateView and every later callback use it.
     */
    private AudioShowItem _show;

    private PodcastFeedItemAdapter _podcastAdapter;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop, and every use
     * in this class checks it for null first.
     */
    private MediaService _mediaService;
    /**
     * True once the selected episode has been sent to the service or the service reports it
     * paused; false makes the play button call playPodcast instead of resume and lets showStopped
     * zero the seek bar.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Runs _counterUpdater on the thread that created the fragment.
     */
    private Handler _handler = new Handler();
    /**
     * Controls of the selected row, handed in through onNewPlayView and null until then.
     */
    private ImageButton _playingPlayButton;
    private SeekBar _playingSeekBar;

    public ShowFragment() {
        super(R.layout.fragment_show);
    }

    /**
     * The show travels in the arguments bundle under "show", the key onAttach reads back, so it
     * survives fragment recreation.
     */
    public static ShowFragment newInstance(AudioShowItem show) {
        ShowFragment fragment = new ShowFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("show", show);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails here with a readable message rather
        // than later.
        try {
            _provider = (IAppFeatureProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implemement IAppFeatureProvider."
            );
        }

        Bundle args = getArguments();
        // Requires the arguments set by newInstance.
        _show = args.getParcelable("show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass inflates the layout given in the constructor; a null result is passed
        // through without touching any views.
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        if (rv == null) {
            return null;
        }

        // Header image
        NetworkImageView imageView = (NetworkImageView) rv.findViewById(
                                                    R.id.showHeaderImage);
        imageView.setImageUrl(_show.getHeader(), _provider.getImageLoader());
        imageView.setContentDescription(_show.getTitle());

        // Phone link
        if ( !TextUtils.isEmpty(_show.getPhone()) ) {
            TextView tv = (TextView) rv.findViewById(R.id.showPhone);
            tv.setText(_show.getPhone());
            tv.setOnClickListener(this);
        } else {
            rv.findViewById(R.id.showPhone).setVisibility(View.GONE);
            rv.findViewById(R.id.showCallLabel).setVisibility(View.GONE);
        }

        // Text link
        if ( !TextUtils.isEmpty(_show.getText()) ) {
            TextView tv = (TextView) rv.findViewById(R.id.showText);
            tv.setText(_show.getText());
            tv.setOnClickListener(this);
        } else {
            rv.findViewById(R.id.showText).setVisibility(View.GONE);
            rv.findViewById(R.id.showTextLabel).setVisibility(View.GONE);
        }

        // Social icon area
        LinearLayout layout = (LinearLayout) rv.findViewById(R.id.showContactContainer);
        // One set of layout params is shared by every inserted contact view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                    );

        View facebookIcon = rv.findViewById(R.id.showFacebookIcon);
        View twitterIcon = rv.findViewById(R.id.showTwitterIcon);

        // Social entries are split by network; an entry that is neither Facebook nor Twitter is
        // dropped.
        ArrayList<AudioShowItem.SocialInfo> facebook =
                new ArrayList<AudioShowItem.SocialInfo>();
        ArrayList<AudioShowItem.SocialInfo> twitter =
                new ArrayList<AudioShowItem.SocialInfo>();
        if (_show.getSocialInfos() != null) {
            for (AudioShowItem.SocialInfo item:_show.getSocialInfos()) {
                if (item.isFacebook()) {
                    facebook.add(item);
                } else if (item.isTwitter()) {
                    twitter.add(item);
                }
            }
        }
        if (facebook.size() > 0) {
            // Each name goes right after its icon in list order: with the icon at index 3, two
            // entries land at 4 and 5. The link stored as the tag is what onClick opens through
            // doLink.
            int pos = layout.indexOfChild(facebookIcon);
            for (AudioShowItem.SocialInfo info : facebook) {
                TextView tv = (TextView) inflater.inflate(R.layout.show_contact_item, null);
                tv.setText(info.name);
                tv.setTag(info.link);
                tv.setOnClickListener(this);
                layout.addView(tv, ++pos, lp);
            }
        } else {
            facebookIcon.setVisibility(View.GONE);
        }
        if (twitter.size() > 0) {
            // Read after the Facebook views were added, so this index already includes the shift
            // they caused.
            int pos = layout.indexOfChild(twitterIcon);
            for (AudioShowItem.SocialInfo info : twitter) {
                TextView tv = (TextView) inflater.inflate(R.layout.show_contact_item, null);
                tv.setText(info.name);
                tv.setTag(info.link);
                tv.setOnClickListener(this);
                layout.addView(tv, ++pos, lp);
            }
        } else {
            twitterIcon.setVisibility(View.GONE);
        }

        return rv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without data until onResponse fills it; passing this lets it call
        // onNewPlayView back.
        _podcastAdapter = new PodcastFeedItemAdapter(getActivity(), this, null);
        setListAdapter(_podcastAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        // Starting the service before binding keeps it running after onStop unbinds, so playback
        // continues while the fragment is stopped.
        Intent service = new Intent(context, MediaService.class);
        context.startService(service);
        context.bindService(service, _mediaServiceConnection,
            Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.BUFFERING_UPDATE");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);

        // The feed is fetched again on every start.
        update();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the feed request that update tagged with this fragment, so no response arrives
        // after stop.
        _provider.getRequestQueue().cancelAll(this);

        Context activity = getActivity();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(_playerReceiver);
        // onStart always binds, so this unbinds even before the service connected.
        activity.unbindService(_mediaServiceConnection);
        // Unbinding produces no onServiceDisconnected call, so the reference is cleared here.
        _mediaService = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A click on the row that is already selected does nothing, since its own controls handle
        // play and pause; nothing happens before the service is bound.
        if (_mediaService != null
                && position != _podcastAdapter.getPlayingPosition()) {

            // Clears the previous row's seek bar before the selection moves away from it.
            if (_playingSeekBar != null) {
                _playingSeekBar.setProgress(0);
                _playingSeekBar.setSecondaryProgress(0);
            }

            _podcastAdapter.setPlayingPosition(position);
            PodcastFeedItem item = _podcastAdapter.getItem(position);

            // Set before playback starts because the receiver treats BUFFERING and PLAYING as
            // stopped unless this flag is true.
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(),
                    Uri.parse(item.getMediaLink()),
                    _show.getTitle(), _show.getImage());
            getListView().setSelection(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.showCallLabel:
            case R.id.showPhone:
                doPhone();
                break;
            case R.id.showTextLabel:
            case R.id.showText:
                doText();
                break;
            default:
                // Views without a known id are told apart here: the play button first, then
                // PodcastFeedItem tags for sharing and String tags for the social links set in
                // onCreateView.
                if (v == _playingPlayButton) {
                    doTogglePlayButton();
                } else if (v.getTag() instanceof PodcastFeedItem) {
                    doShare((PodcastFeedItem) v.getTag());
                } else if (v.getTag() instanceof String) {
                    doLink((String) v.getTag());
                }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // On failure the list is emptied but still shown, which replaces the progress indicator.
        _podcastAdapter.clear();
        if (isResumed()){
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onResponse(List<PodcastFeedItem> data) {
        _podcastAdapter.setData(data);
        // Runs after setData so a playing stream can be matched against the new rows.
        checkMediaStatus();
        if (isResumed()){
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, because the setProgress calls from _counterUpdater also reach this
        // callback with fromUser false.
        if (fromUser && _mediaService != null) {
            _mediaService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onNewPlayView(ImageButton playButton, SeekBar seekBar) {
        // Listeners are attached and state synced as soon as the new controls arrive.
        _playingPlayButton = playButton;
        _playingPlayButton.setOnClickListener(this);
        _playingSeekBar = seekBar;
        _playingSeekBar.setOnSeekBarChangeListener(this);
        checkMediaStatus();
    }

    /**
     * With no service the selection is cleared. With no selected row, the first row whose media
     * link equals the stream URL is selected, and if none matches nothing changes. A selected row
     * that matches follows playing or paused; one that does not is shown stopped.
     */
    private void checkMediaStatus () {

        if ( _podcastAdapter == null ) {
            return;
        }

        if ( _mediaService == null ) {
            _podcastAdapter.setPlayingPosition(-1);
        } else {
            String url = _mediaService.getStreamUrl();

            PodcastFeedItem item = _podcastAdapter.getPlayingItem();

            if (item == null) {
                // No item selected yet: select the one the service is playing
                for (int i = 0; i < _podcastAdapter.getCount(); i++) {
                    // A null stream URL never equals a link, so nothing is selected.
                    String link = _podcastAdapter.getItem(i).getMediaLink();
                    if (link.equals(url)) {
                        _podcastAdapter.setPlayingPosition(i);
                        getListView().setSelection(i);
                        return;
                    }
                }
            } else {
                // Sync the selected item with the service state
                if (item.getMediaLink().equals(url)) {
                    if (_mediaService.isPlaying()) {
                        if (_playingSeekBar != null) {
                            // Duration becomes the seek bar maximum so positions from the service
                            // map onto it directly.
                            _playingSeekBar.setMax(_mediaService.getDuration());
                        }
                        _isMediaInitialized = true;
                        showPlaying(false);
                    } else {
                        // A paused stream keeps the flag so the button resumes instead of
                        // restarting, and its seek bar shows the paused position.
                        _isMediaInitialized = _mediaService.isPaused();
                        if (_isMediaInitialized && _playingSeekBar != null) {
                            _playingSeekBar.setMax(_mediaService.getDuration());
                            _playingSeekBar.setProgress(_mediaService.getCurrentPosition());
                        }
                        showStopped(false);
                    }
                    // Keeps the list scrolled to the playing row.
                    getListView().setSelection(_podcastAdapter.getPlayingPosition());
                } else {
                    _isMediaInitialized = false;
                    showStopped(false);
                }
            }
        }
    }

    /**
     * With buffering true the button is marked playing without starting the once-per-second
     * position updates; with no row selected nothing changes.
     */
    private void showPlaying(boolean buffering) {
        if (_podcastAdapter.getPlayingPosition() >= 0) {
            if (!buffering) {
                // Removing before posting leaves a single update loop however often this runs.
                _handler.removeCallbacks(_counterUpdater);
                _handler.post(_counterUpdater);
            }

            if (_playingPlayButton != null) {
                _playingPlayButton.setSelected(true);
            }
        }
    }

    /**
     * Stops the position updates and deselects the button; the seek bar is zeroed only when the
     * stream is not initialized, so a pause keeps its position.
     */
    private void showStopped(boolean notify) {
        _handler.removeCallbacks(_counterUpdater);

        if (_playingPlayButton != null) {
            _playingPlayButton.setSelected(false);

            if (!_isMediaInitialized) {
                // The seek bar is set together with the button in onNewPlayView, so the button
                // check covers it.
                _playingSeekBar.setProgress(0);
                _playingSeekBar.setSecondaryProgress(0);
            }
        }
    }

    /**
     * BUFFERING and PLAYING count only for podcast streams while the flag is set; anything else
     * marks the stream uninitialized and stopped.
     */
    private BroadcastReceiver _playerReceiver =
            new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String stringType = intent.getStringExtra("com.quavaren.media.STREAM_TYPE");

            // A missing extra gives a null type, which fails the PODCAST checks below; valueOf
            // needs the exact constant name.
            MediaService.StreamType type = stringType == null ? null
                    : MediaService.StreamType.valueOf(stringType);

            switch (intent.getAction()) {
                case "com.quavaren.media.BUFFERING":
                    if (_isMediaInitialized
                            && type == MediaService.StreamType.PODCAST) {
                        showPlaying(true);
                    } else {
                        _isMediaInitialized = false;
                        showStopped(false);
                    }
                    break;

                case "com.quavaren.media.BUFFERING_UPDATE":
                    if (_isMediaInitialized
                            && type == MediaService.StreamType.PODCAST
                            && _playingSeekBar != null) {
                        // The buffered percent is scaled to the seek bar range: 40 percent of a
                        // 300000 maximum gives 40 * 300000 / 100 = 120000. Multiplying before
                        // dividing keeps the integer result from collapsing to zero.
                        int max = _playingSeekBar.getMax();
                        _playingSeekBar.setSecondaryProgress(
                                intent.getIntExtra("com.quavaren.media.BUFFERING_PERCENT",
                                                    0) * max / 100);
                    }
                    break;

                case "com.quavaren.media.PLAYING":
                    if (_isMediaInitialized
                            && type == MediaService.StreamType.PODCAST) {
                        showPlaying(false);

                        if (_mediaService != null && _playingSeekBar != null) {
                            _playingSeekBar.setMax(_mediaService.getDuration());
                        }
                    } else {
                        _isMediaInitialized = false;
                        showStopped(false);
                    }
                    break;

                case "com.quavaren.media.PAUSED":
                    // The flag is kept, so the seek bar holds its position and the next press
                    // resumes.
                    showStopped(true);
                    break;

                case "com.quavaren.media.STOPPED":
                    // Clearing the flag makes showStopped zero the seek bar and makes the next
                    // press start the episode anew.
                    _isMediaInitialized = false;
                    showStopped(true);
                    break;
            }
        }
    };

    /**
     * A selected button means playing, so a press pauses; otherwise an uninitialized stream is
     * started from the adapter's selected item and an initialized one is resumed.
     */
    private void doTogglePlayButton() {
        if (_mediaService != null && _playingPlayButton != null) {
            if (_playingPlayButton.isSelected()) {
                MediaService.pause(getActivity());
            } else if (!_isMediaInitialized) {
                _isMediaInitialized = true;
                PodcastFeedItem item = _podcastAdapter.getPlayingItem();
                MediaService.playPodcast(
                        getActivity(), Uri.parse(item.getMediaLink()),
                        _show.getTitle(), _show.getImage());
            } else {
                MediaService.resume(getActivity());
            }
        }
    }

    /**
     * Copies the service position to the seek bar once a second, and stops itself when the service
     * or seek bar is gone; removing itself first keeps a single pending run.
     */
    private Runnable _counterUpdater = new Runnable() {

        @Override
        public void run() {
            _handler.removeCallbacks(this);

            if (_mediaService != null) {
                if (_playingSeekBar != null) {
                    _playingSeekBar.setProgress(_mediaService.getCurrentPosition());

                    _handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * On connect the state is synced at once, since the started service may already be streaming
     * one of these episodes.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder) service).getService();
            checkMediaStatus();
        }
    };


    /**
     * Shows progress, cancels any earlier request of this fragment and queues a new one tagged
     * with this so onStop can cancel it; the fragment is both the success and the error listener.
     */
    private void update() {
        if (isResumed()){
            setListShown(false);
        } else {
            setListShownNoAnimation(false);
        }

        _provider.getRequestQueue().cancelAll(this);
        PodcastFeedRequest request = new PodcastFeedRequest(_show.getFeed(), this, this);
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    private void doShare(PodcastFeedItem item) {
        _provider.shareItem(item.getTitle(), item.getLink());
    }

    private void doPhone() {
        // ACTION_DIAL only opens the dialer with the number filled in, and resolveActivity keeps
        // startActivity from failing when no app handles it.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _show.getPhone()));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void doText() {
        // Opens a messaging app addressed to the show's text number.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _show.getText()));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void doLink(String link) {
        // Social links open in the in-app web screen with its title hidden.
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("hideTitle", true);
        startActivity(intent);
    }
}
