/*
 * Controls live radio playback: a play/stop button, the current show's title and image from a
 * loaded schedule, and buttons leading to on-demand and podcast screens. Playback runs in
 * MediaService, which onStart starts and binds; local broadcasts from it (buffering, playing,
 * paused, stopped) switch the view between playing and stopped, and onDestroy unbinds. Starting a
 * stream with a preroll check hands off to PreRollManager.doPreRoll, and the overridden play
 * methods then play the stream or an audio or video preroll. An audio preroll ends on the stopped
 * broadcast and a video preroll in onActivityResult; both confirm the preroll and play the stream
 * without another check. A Handler reposts update() so the show display changes when the current
 * show ends.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.core.AlarmReceiver;
import com.talvetix.core.PlayerAdFragment;
import com.talvetix.core.PreRollManager;
import com.talvetix.datatype.Schedule;
import com.talvetix.datatype.Show;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Schedule>,
        View.OnClickListener, PlayerAdFragment.PlayerAdFragmentListener, PreRollManager.PreRollListener {
    private static final String TAG = PlayerFragment.class.getSimpleName();

    private IAppFeatureProvider _provider;
    /**
     * Base metadata object built once in onAttach; getNielsenMetadata writes the current asset ID
     * into it on each call. Null if building it failed.
     */
    private JSONObject _nielsenMetadata;
    /**
     * JSON text built once in onAttach, or null if the package lookup or JSON building failed.
     */
    private String _nielsenAppInfo;
    /**
     * The link, name and asset ID of the selected stream start as the first entries of the lists
     * below and change through setStreamLink and checkMedia.
     */
    private String _streamLink;
    private String _streamName;
    private String _streamAssetId;
    /**
     * Set when an audio or video preroll starts, passed to PreRollManager.confirm when it ends,
     * then cleared.
     */
    private String _confirmationLink;
    private ImageButton _playButton;
    private TextView _showTitleView;
    private NetworkImageView _showImageView;
    private View _progressView;
    /**
     * True only while an audio preroll plays. showStopped does nothing while it is set, so the
     * button stays selected from the preroll into the stream.
     */
    private boolean _isInPreRoll = false;
    /**
     * Set by playXappPreroll and handed to doPreRoll; cleared when the stream or any other preroll
     * starts.
     */
    private boolean _didShowXapp = false;

    private ConnectivityManager _connectivityManager;

    private MediaService _mediaService;
    /**
     * Set when play is asked for before the service is bound. checkMedia then calls
     * playStream(!_shouldAutoStart), so a deferred start plays without a preroll check.
     */
    private boolean _shouldAutoStart = false;
    private Schedule _schedule;

    /**
     * Compared by reference in update(), so the image is only reloaded when the schedule returns a
     * different Show object.
     */
    private Show _currentShow;
    private Handler _handler = new Handler();
    /**
     * Posted by update() to run again when the current show ends; removed in onPause so it runs
     * only while resumed.
     */
    private Runnable _updater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private PreRollManager _preRollManager;
    private PrerollXappDialogFragment _prerollXappDialogFragment;
    /**
     * The companion ad dialog of the current audio preroll; an earlier one is dismissed before a
     * new one is shown.
     */
    private PlayerAdFragment _adFragment;

    // these lists must be in the same order
    private String[] _allStreamLinks;
    /**
     * checkMedia uses one index across all three: a match at link 2 also takes name 2 and asset ID
     * 2.
     */
    private String[] _allStreamAssetIds;
    private String[] _allStreamNames;

    /**
     * Binding completes asynchronously, so checkMedia runs here to start a play asked for earlier
     * or to show a stream that is already playing.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder)service).getService();
            checkMedia();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, doTogglePlayButton ignores clicks and playStream defers by
            // setting _shouldAutoStart.
            _mediaService = null;
        }
    };

    /**
     * Maps the service's broadcasts onto the playing and stopped views.
     */
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaService.StreamType streamType;
            String streamTypeStr = intent.getStringExtra("com.quavaren.media.STREAM_TYPE");

            // Without a type extra, BUFFERING and PLAYING fall to the stopped branch. Enum valueOf
            // throws IllegalArgumentException for a name the enum lacks.
            if(streamTypeStr == null){
                streamType = null;
            }else{
                streamType = MediaService.StreamType.valueOf(streamTypeStr);
            }

            switch (intent.getAction()) {
                case "com.quavaren.media.BUFFERING":
                    // Only a live stream shows buffering; for anything else showStopped runs,
                    // which changes nothing while an audio preroll is flagged.
                    if (streamType == MediaService.StreamType.LIVE_STREAM) {
                        showPlaying(true);
                    } else {
                        showStopped();
                    }
                    break;

                case "com.quavaren.media.PLAYING":
                    // Once audio is playing, the CPU wake lock held for the alarm is released.
                    AlarmReceiver.AlarmWakeLock.releaseCpuLock();

                    if (streamType == MediaService.StreamType.LIVE_STREAM) {
                        showPlaying(false);
                    } else {
                        showStopped();
                    }
                    break;

                case "com.quavaren.media.PAUSED":
                    showStopped();
                    break;

                case "com.quavaren.media.STOPPED":
                    // Stopping ends an audio preroll and starts the stream, or shows stopped
                    // otherwise.
                    onStopped();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _provider = (IAppFeatureProvider)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
        }

        // Kept for isWiFiNetwork, whose result goes to every preroll check.
        _connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        Resources resources = getResources();

        // initialize preroll manager
        _preRollManager = new PreRollManager(true, getString(R.string.settings_abacast_id),
                resources.getInteger(R.integer.settings_preroll_frequency),
                resources.getInteger(R.integer.settings_xapp_frequency),
                this);

        _allStreamNames = resources.getStringArray(R.array.affiliate_choices);
        // The first entry of each list is the default stream until another is chosen.
        _streamName = _allStreamNames[0];
        _allStreamAssetIds = resources.getStringArray(R.array.settings_nielsen_asset_ids);
        _streamAssetId = _allStreamAssetIds[0];

        _streamLink = getString(R.string.settings_stream_link);
        // Fixed at four links, and checkMedia indexes the name and asset ID arrays with the same
        // index, so both resource arrays need at least four entries in the same order.
        _allStreamLinks = new String[4];

        _allStreamLinks[0] = _streamLink;
        _allStreamLinks[1] = getString(R.string.settings_stream_providence_link);
        _allStreamLinks[2] = getString(R.string.settings_stream_springfield_link);
        _allStreamLinks[3] = getString(R.string.settings_stream_worcester_link);

        // Built here because it needs the activity's package manager; the production flag picks
        // between two app ID strings.
        _nielsenAppInfo = generateNielsenAppInfo(resources.getBoolean(R.bool.settings_nielsen_is_production));
        initializeNielsenMetadata();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        _playButton = (ImageButton)view.findViewById(R.id.playerPlayButton);
        _playButton.setOnClickListener(this);

        _showTitleView = (TextView)view.findViewById(R.id.playerScheduleTitle);
        _showImageView = (NetworkImageView)view.findViewById(R.id.playerScheduleImage);
        // The same fallback image serves while loading, on error, and when a show has no image.
        _showImageView.setErrorImageResId(R.drawable.player_default_schedule_image);
        _showImageView.setDefaultImageResId(R.drawable.player_default_schedule_image);
        _progressView = view.findViewById(R.id.playerProgressBar);

        view.findViewById(R.id.playerOnDemandButton).setOnClickListener(this);
        view.findViewById(R.id.playerPodcastsButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hardware volume keys adjust music playback volume while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the schedule feed; onLoadFinished stores it and refreshes the show display.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        // Binds only when no service is held; on later starts checkMedia resyncs the view with
        // what the service is doing.
        if (_mediaService == null) {
            Intent intent = new Intent(context, MediaService.class);
            // Starting the service as well as binding keeps it running after the fragment unbinds.
            context.startService(intent);
            context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            checkMedia();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        // Registered only between onStart and onStop; broadcasts sent while stopped are missed,
        // and checkMedia on the next start makes up for them.
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the show refresh while not resumed; onResume posts it again through update().
        _handler.removeCallbacks(_updater);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onDestroy() {
        if (_mediaService != null) {
            // Unbinds only if a service was bound, and clears the reference so checkMedia and
            // playStream stop using it.
            getActivity().unbindService(_mediaServiceConnection);
            _mediaService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the video preroll
        if (requestCode == 15) {
            if (_preRollManager != null) {
                // The result code is not checked, so any return from the video player confirms the
                // preroll and plays the stream without another check.
                _preRollManager.confirm(_confirmationLink);
            }
            _confirmationLink = null;

            playStream(false);
        }
    }

    @Override
    public Loader<Schedule> onCreateLoader(int id, Bundle args) {
        // Loads the schedule from the feed URL in settings.
        return new Schedule.ScheduleLoader(getActivity(), getString(R.string.settings_schedule_feed));
    }

    @Override
    public void onLoadFinished(Loader<Schedule> loader, Schedule data) {
        _schedule = data;
        update();
    }

    @Override
    public void onLoaderReset(Loader<Schedule> loader) { }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playerOnDemandButton:
                _provider.tagEvent(R.string.localytics_player_on_demand, R.string.quantcast_player_on_demand,
                        null, new String[] { getString(R.string.quantcast_player_on_demand_label) });
                _provider.showOnDemand();
                break;

            case R.id.playerPodcastsButton:
                _provider.tagEvent(R.string.localytics_player_podcasts, R.string.quantcast_player_podcasts,
                        null, new String[] { getString(R.string.quantcast_player_podcasts_label) });
                _provider.showPodcasts();
                break;

            case R.id.playerPlayButton:
                doTogglePlayButton();
                break;
        }
    }

    /**
     * Reached from the stopped broadcast, from pressing the button during an audio preroll, and
     * from closing the companion ad during one.
     */
    private void onStopped() {
        if (_isInPreRoll) {
            // preroll ended - confirm it and start the stream without another preroll
            _preRollManager.confirm(_confirmationLink);
            _confirmationLink = null;
            playStream(false);
            showPlaying(true);
        }
        else {
            showStopped();
        }
    }

    /**
     * Plays the stream with no preroll.
     */
    @Override
    public void playNoPreRoll() {
        _didShowXapp = false;

        // A callback arriving after detach is dropped, since the service call needs a context.
        if (getActivity() != null) {
            MediaService.playStream(getActivity(), Uri.parse(_streamLink), _streamName, false, _nielsenAppInfo, getNielsenMetadata());
        }
    }

    /**
     * Plays an audio preroll.
     * @param prerollLink The preroll link to stream
     * @param companionLink The companion ad link to display (may be null)
     * @param confirmationLink The confirmation link for the preroll.
     */
    @Override
    public void playAudioPreRoll(String prerollLink, String companionLink, String confirmationLink) {
        if (getActivity() == null) {
            return;
        }
        _didShowXapp = false;
        _isInPreRoll = true;
        _confirmationLink = confirmationLink;
        // The preroll plays without app info or measurement metadata, under a fixed display name.
        MediaService.playStream(getActivity(), Uri.parse(prerollLink), "Audio Pre-roll", false);

        // Without a companion link, no ad dialog is shown and an old one stays as it is.
        if (companionLink != null) {
            if (_adFragment != null) {
                _adFragment.dismiss();
            }

            _adFragment = PlayerAdFragment.newInstance(companionLink);
            _adFragment.setListener(this);
            _adFragment.show(getChildFragmentManager(), "ad");
        }
    }

    /**
     * Plays a video preroll.
     * @param prerollUrl The link to play.
     * @param confirmationLink The confirmation link, sent once the video player returns.
     */
    @Override
    public void playVideoPreRoll(String prerollUrl, String confirmationLink) {
        if (getActivity() == null) {
            return;
        }
        _didShowXapp = false;

        _confirmationLink = confirmationLink;
        // Shown stopped while the video plays, so checkMedia in onStart does not ask for another
        // preroll before onActivityResult plays the stream.
        showStopped();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prerollUrl),
                getActivity(), VideoPlayerActivity.class);
        // Request code 15 is the one onActivityResult matches to end the video preroll.
        startActivityForResult(activityIntent, 15);
    }

    /**
     * Marks the X-app preroll as shown and plays the stream through the preroll check.
     */
    @Override
    public void playXappPreroll() {
        _didShowXapp = true;
        // playStream(true) asks PreRollManager again, now telling it the X-app preroll was shown.
        playStream(true);
    }

    @Override
    public void onPlayerAdClosed(boolean isXapp) {
        Log.d(TAG, "onPlayerAdClosed");
        if (isXapp) {
            // Dismisses with state loss allowed, so it also works after the activity saved its
            // state.
            if ((_prerollXappDialogFragment != null) &&
                    (getActivity() != null)) {
                _prerollXappDialogFragment.dismissAllowingStateLoss();
                _prerollXappDialogFragment = null;
            }
            
        }
        else if (_isInPreRoll) {
            // companion ad closed during the preroll - treat the preroll as finished
            onStopped();
        }
    }

    /**
     * Plays the current stream unless it plays already, as the alarm asks.
     */
    public void playNow() {
        // A preroll playing, a paused stream or a stopped player all count as not streaming, so
        // this starts the stream with a preroll check.
        if (!isStreaming()) {
            playStream();
        }
    }

    public boolean isStreaming() {
        // True only for a live stream that is playing; false while the service is unbound or plays
        // a preroll.
        return (_mediaService != null) && (_mediaService.isPlaying()) &&
                (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM);
    }

    /**
     * Sets the stream to play.
     * @param link The stream link to play.
     * @param name The name of the stream.
     * @param nielsenAssetId The Nielsen asset ID to use for this stream.
     * @param startPlaying If true, start playing even if no stream is currently playing.
     */
    public void setStreamLink(String link, String name, String nielsenAssetId, boolean startPlaying) {
        _streamLink = link;
        _streamName = name;
        _streamAssetId = nielsenAssetId;

        // Switching streams while one plays restarts playback on the new link, with a preroll
        // check.
        if (startPlaying || isStreaming()) {
            playStream();
        }
    }

    private void doTogglePlayButton() {
        // Clicks are ignored until the service is bound.
        if (_mediaService != null) {
            if (_playButton.isSelected()) {
                // Pressing stop during an audio preroll does not stop playback: it ends the
                // preroll, confirms it and starts the stream.
                if (_isInPreRoll) {
                    onStopped();
                }
                else {
                    _provider.tagEvent(R.string.localytics_stop, R.string.quantcast_stream_stop);
                    MediaService.stop(getActivity());
                    showStopped();
                }
            }
            else {
                _provider.tagEvent(R.string.localytics_play, R.string.quantcast_stream_play);
                playStream();
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        // Buffering shows the buffering text and spinner; otherwise update() puts the show title
        // back over that text.
        _playButton.setSelected(true);
        if (isBuffering) {
            _showTitleView.setText(R.string.player_buffering);
            _progressView.setVisibility(View.VISIBLE);
        }
        else {
            update();
            _progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        Log.d(TAG, "showStopped: " + (_isInPreRoll ? "in pre roll" : "not pre roll"));
        // While an audio preroll is flagged, pause and buffering broadcasts leave the button
        // selected.
        if (!_isInPreRoll) {
            _playButton.setSelected(false);
            _progressView.setVisibility(View.INVISIBLE);
            update();
        }
    }

    private void playStream() {
        playStream(true);
    }

    private void playStream(boolean showPreroll) {
        // Cleared before any new start; playAudioPreRoll sets it again if PreRollManager chooses
        // an audio preroll.
        _isInPreRoll = false;
        // The button shows buffering at once, even when the start is only deferred until the
        // service binds.
        showPlaying(true);
        if (_mediaService != null) {
            if (showPreroll) {
                _preRollManager.doPreRoll(isWiFiNetwork(), _didShowXapp);
            } else {
                MediaService.playStream(getActivity(), Uri.parse(_streamLink), _streamName, false, _nielsenAppInfo, getNielsenMetadata());
                _didShowXapp = false;
            }
            _shouldAutoStart = false;
        } else {
            // No service yet: onServiceConnected will call checkMedia, which starts the stream.
            _shouldAutoStart = true;
        }
    }

    /**
     * Trace: service playing one of the four links sets that stream as current and shows it;
     * service playing some other URL changes nothing; service idle with a deferred start plays
     * without a preroll; service idle with the button still selected plays with a preroll check.
     */
    private void checkMedia() {
        if (_mediaService != null) {
            if (_mediaService.isPlaying()) {
                String mediaStreamUrl = _mediaService.getStreamUrl();
                String origStreamUrl = _mediaService.getOriginalStreamUrl();

                // only show playing if the current media is one of our streams
                for (int i = 0; i < _allStreamLinks.length; i++) {
                    // The current URL is compared ignoring case, the original URL exactly, so a
                    // redirected stream still matches its configured link.
                    if (mediaStreamUrl.equalsIgnoreCase(_allStreamLinks[i]) ||
                            origStreamUrl.equals(_allStreamLinks[i])) {
                        _streamLink = _allStreamLinks[i];
                        _streamName = _allStreamNames[i];
                        _streamAssetId = _allStreamAssetIds[i];
                        showPlaying(_mediaService.isBuffering());
                        _shouldAutoStart = false;
                        return;
                    }
                }
            } else if ((_prerollXappDialogFragment == null) &&
                    (_shouldAutoStart || _playButton.isSelected())) {
                // If in the middle of showing the X-app preroll, return
                // or the X-app preroll dialog will be shown twice
                playStream(!_shouldAutoStart);
            }
        }
    }

    private void update() {
        // Clearing first keeps at most one refresh pending however often update() is called.
        _handler.removeCallbacks(_updater);
        // Nothing is shown or scheduled until both the schedule has loaded and the view exists;
        // onLoadFinished and onResume call this again.
        if ((_schedule != null) && (_showImageView != null)) {
            Show current = _schedule.getCurrentShow();
            if (current != null) {
                if (current != _currentShow) {
                    _currentShow = current;
                    String imageLink = current.getImageLink();

                    if (!TextUtils.isEmpty(imageLink)) {
                        // The activity may be gone or lack an image loader, and then the default
                        // image is shown.
                        IAppFeatureProvider provider = (IAppFeatureProvider)getActivity();
                        if ((provider != null) && (provider.getImageLoader() != null)) {
                            _showImageView.setImageUrl(imageLink, provider.getImageLoader());
                        } else {
                            _showImageView.setImageResource(R.drawable.player_default_schedule_image);
                        }
                    }
                    else {
                        _showImageView.setImageResource(R.drawable.player_default_schedule_image);
                    }
                }
                _showTitleView.setText(current.getTitle());

                long timeRemaining = current.getTimeRemaining();
                // A show already over gives a negative value; clamped to 0 it reruns after 1 ms,
                // while 90000 ms remaining reruns after 90001 ms, just past the show's end.
                if (timeRemaining < 0L) {
                    timeRemaining = 0L;
                }
                _handler.postDelayed(_updater, timeRemaining + 1L);
            }
            else {
                // no current show, show defaults
                _showImageView.setImageResource(R.drawable.player_default_schedule_image);
                _showTitleView.setText(R.string.player_default_schedule_title);
                // With no current show, the schedule is checked again every minute.
                _handler.postDelayed(_updater, 60000L);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean isWiFiNetwork() {
        boolean isWiFi = false;

        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            int networkType = networkInfo.getType();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // Ethernet counts as Wi-Fi only on API 13 and later, where TYPE_ETHERNET is
                // available.
                isWiFi = (networkType == ConnectivityManager.TYPE_WIFI) ||
                        (networkType == ConnectivityManager.TYPE_ETHERNET);
            }
            else {
                isWiFi = (networkType == ConnectivityManager.TYPE_WIFI);
            }
        }
        return isWiFi;
    }

    private String generateNielsenAppInfo(boolean isProduction) {
        // Failures are caught and yield null, which is then passed on to the service as the app
        // info.
        String info = null;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);

            // convert package info to JSON
            JSONObject metadata = new JSONObject();
            metadata.put("appName", getString(R.string.app_name));
            metadata.put("appId", getString(isProduction ? R.string.settings_nielsen_app_id_prod :
                    R.string.settings_nielsen_app_id_test));
            metadata.put("appVersion", packageInfo.versionName);
            metadata.put("sfcode", isProduction ? "drm" : "cert");
            info = metadata.toString();
        }
        catch (PackageManager.NameNotFoundException | JSONException e) {}

        return info;
    }

    // returns the Nielsen metadata JSON with the current stream's asset ID
    private String getNielsenMetadata() {
        if (_nielsenMetadata != null) {
            try {
                // Writes into the shared object, so each call replaces the asset ID set by the one
                // before.
                _nielsenMetadata.put("assetid", _streamAssetId);
                return _nielsenMetadata.toString();
            }
            catch (JSONException e) {}
        }
        return null;
    }

    private void initializeNielsenMetadata() {
        try {
            _nielsenMetadata = new JSONObject();
            _nielsenMetadata.put("dataSrc", "cms");
            _nielsenMetadata.put("type", "radio");
            _nielsenMetadata.put("stationType", "2");
            _nielsenMetadata.put("provider", getString(R.string.settings_nielsen_provider));
        }
        catch (JSONException e) {
            // A failure leaves no metadata, and getNielsenMetadata then returns null.
            _nielsenMetadata = null;
        }
    }
}
