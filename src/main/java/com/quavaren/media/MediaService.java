/*
 * Dispatches each command intent that reaches onStartCommand to play, pause, resume or stop. play
 * releases any earlier player, records the stream's type, name and address, and builds and
 * prepares a new MediaPlayer asynchronously. The player's callbacks then start playback, or
 * release it and announce STOPPED when it ends or fails. The _isBuffering and _isPaused flags
 * decide which commands, seeks and position queries take effect, and bound screens read the same
 * state through LocalBinder. An AppSdk client is kept across streams and stopped whenever a player
 * is released.
 */
package com.quavaren.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;

/**
 * Plays one live stream or podcast at a time. Commands arrive through the static methods, which
 * start the service with an intent; screens bind to it in-process (LocalBinder) to query its
 * state. Every change of state is announced by a local broadcast ("com.quavaren.media.BUFFERING",
 * "BUFFERING_UPDATE", "PLAYING", "PAUSED", "STOPPED") carrying the stream type's name.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * Shared by the command actions, the extras and the broadcast actions that broadcast() builds,
     * so the state "PAUSED" goes out as the action PREFIX + "PAUSED".
     */
    private static final String PREFIX = "com.quavaren.media.";
    private static final String ACTION_PLAY = PREFIX + "action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "action.PAUSE";
    private static final String ACTION_RESUME = PREFIX + "action.RESUME";
    private static final String ACTION_STOP = PREFIX + "action.STOP";
    /**
     * Used in two places: command intents carry the stream type's name, which play() turns back
     * with valueOf, and every broadcast carries it too.
     */
    private static final String EXTRA_TYPE = PREFIX + "STREAM_TYPE";
    /**
     * Percent from the player's buffering callback, sent only with BUFFERING_UPDATE.
     */
    private static final String EXTRA_PERCENT = PREFIX + "BUFFERING_PERCENT";
    private static final String EXTRA_NAME = PREFIX + "extra.NAME";
    private static final String EXTRA_LOOP = PREFIX + "extra.LOOP";
    /**
     * Measurement needs both of these extras; play() ignores one without the other.
     */
    private static final String EXTRA_NIELSEN_APP_INFO = PREFIX + "extra.NIELSEN_APP_INFO";
    private static final String EXTRA_NIELSEN_METADATA = PREFIX + "extra.NIELSEN_METADATA";

    public enum StreamType {
        LIVE_STREAM,
        PODCAST
    }

    /**
     * Hands out the service object itself, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();

    private MediaPlayer _player;
    /**
     * Not cleared by release(), so the STOPPED broadcast that follows a release still carries the
     * type, and getStreamType returns the last stream's type after a stop.
     */
    private StreamType _streamType;
    /**
     * Both addresses are set from the intent's data in play() and both are nulled by release().
     */
    private String _streamUrl;
    private String _originalStreamUrl;
    private String _streamName;
    /**
     * True from play() until onPrepared; pause, seekTo and the position queries are ignored or
     * return 0 while it is set.
     */
    private boolean _isBuffering;
    /**
     * Set only by a successful pause and cleared by resume or release; resume works only while it
     * is true.
     */
    private boolean _isPaused;
    /**
     * Kept across streams and rebuilt only when the app info changes; _nielsenAppInfo is the info
     * it was built with.
     */
    private AppSdk _nielsen;
    private String _nielsenAppInfo;

    /**
     * Plays without looping and without measurement.
     */
    public static void playStream(Context context, Uri uri, String name) {
        playStream(context, uri, name, false);
    }

    /**
     * @param loop whether the stream starts again when it ends
     */
    public static void playStream(Context context, Uri uri, String name, boolean loop) {
        playStream(context, uri, name, loop, null, null);
    }

    /**
     * The Nielsen app info and metadata (JSON) are measured while the stream plays; either may be
     * null.
     */
    public static void playStream(Context context, Uri uri, String name, boolean loop,
                                  String nielsenAppInfo, String nielsenMetadata) {
        // The type goes in as its name, and the null measurement extras of the shorter overloads
        // make play() skip measurement.
        context.startService(command(context, ACTION_PLAY).setData(uri)
                .putExtra(EXTRA_TYPE, StreamType.LIVE_STREAM.name())
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_LOOP, loop)
                .putExtra(EXTRA_NIELSEN_APP_INFO, nielsenAppInfo)
                .putExtra(EXTRA_NIELSEN_METADATA, nielsenMetadata));
    }

    public static void playPodcast(Context context, Uri uri, String title) {
        playPodcast(context, uri, title, null);
    }

    /**
     * @param imageUrl the podcast's image; this service has no display of its own to show it in
     */
    public static void playPodcast(Context context, Uri uri, String title, String imageUrl) {
        // Sends no loop or measurement extras, so play() uses looping false and starts no
        // measurement.
        context.startService(command(context, ACTION_PLAY).setData(uri)
                .putExtra(EXTRA_TYPE, StreamType.PODCAST.name())
                .putExtra(EXTRA_NAME, title));
    }

    public static void pause(Context context) {
        // Goes through startService so the service is started if needed; with no player the
        // command changes nothing and broadcasts nothing.
        context.startService(command(context, ACTION_PAUSE));
    }

    public static void resume(Context context) {
        context.startService(command(context, ACTION_RESUME));
    }

    public static void stop(Context context) {
        context.startService(command(context, ACTION_STOP));
    }

    private static Intent command(Context context, String action) {
        // An explicit intent for this class, with the action that onStartCommand matches.
        return new Intent(context, MediaService.class).setAction(action);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause only once prepared and actually playing; during buffering the command is
            // dropped and no PAUSED goes out.
            if (_player != null && !_isBuffering && _player.isPlaying()) {
                _player.pause();
                _isPaused = true;
                broadcast("PAUSED");
            }
        } else if (ACTION_RESUME.equals(action)) {
            // Resumes only a pause made by this service, from the paused position.
            if (_player != null && _isPaused) {
                _player.start();
                _isPaused = false;
                broadcast("PLAYING");
            }
        } else if (ACTION_STOP.equals(action)) {
            // Without a player there is nothing to stop and no STOPPED is sent.
            if (_player != null) {
                release();
                broadcast("STOPPED");
            }
        }
        // The system does not restart the service after killing it; the next command starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void play(Intent intent) {
        // Releasing first keeps at most one player alive and stops measurement of the previous
        // stream before the new one is set up.
        release();
        // valueOf throws if the type extra is missing or unknown; every static play helper sets
        // it.
        _streamType = StreamType.valueOf(intent.getStringExtra(EXTRA_TYPE));
        _originalStreamUrl = intent.getDataString();
        _streamUrl = _originalStreamUrl;
        _streamName = intent.getStringExtra(EXTRA_NAME);

        String appInfo = intent.getStringExtra(EXTRA_NIELSEN_APP_INFO);
        String metadata = intent.getStringExtra(EXTRA_NIELSEN_METADATA);
        if (appInfo != null && metadata != null) {
            // A new client is built only when there is none yet or the app info differs; the same
            // app info reuses the client and just loads the new metadata.
            if (_nielsen == null || !appInfo.equals(_nielsenAppInfo)) {
                _nielsen = new AppSdk(this, appInfo);
                _nielsenAppInfo = appInfo;
            }
            _nielsen.loadMetadata(metadata);
        }

        _player = new MediaPlayer();
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Absent extra means false, as for podcasts.
        _player.setLooping(intent.getBooleanExtra(EXTRA_LOOP, false));
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        _player.setOnBufferingUpdateListener(this);
        // Set before preparing so that pause, seek and position queries made during preparation
        // are ignored until onPrepared.
        _isBuffering = true;
        try {
            _player.setDataSource(this, intent.getData());
            _player.prepareAsync();
            // BUFFERING goes out only after prepareAsync returned; PLAYING follows from
            // onPrepared.
            broadcast("BUFFERING");
        } catch (Exception e) {
            // The address is logged before release() clears it.
            Log.e(TAG, "Unable to play " + _streamUrl, e);
            release();
            broadcast("STOPPED");
        }
    }

    /**
     * Also runs when nothing plays, then it only resets the flags and addresses; measurement is
     * stopped only when a player existed.
     */
    private void release() {
        if (_player != null) {
            _player.release();
            _player = null;
            if (_nielsen != null) {
                _nielsen.stop();
            }
        }
        _isBuffering = false;
        _isPaused = false;
        _streamUrl = null;
        _originalStreamUrl = null;
    }

    private void broadcast(String state) {
        Intent intent = new Intent(PREFIX + state);
        // The type extra is missing only before the first play, since release() never clears
        // _streamType.
        if (_streamType != null) {
            intent.putExtra(EXTRA_TYPE, _streamType.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Cleared before starting so isBuffering, getCurrentPosition and seekTo see a prepared
        // player.
        _isBuffering = false;
        player.start();
        broadcast("PLAYING");
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        release();
        broadcast("STOPPED");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra + " playing " + _streamUrl);
        release();
        broadcast("STOPPED");
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        Intent intent = new Intent(PREFIX + "BUFFERING_UPDATE");
        intent.putExtra(EXTRA_TYPE, _streamType.name());
        intent.putExtra(EXTRA_PERCENT, percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Whether a stream is started and not paused, buffering included. */
    public boolean isPlaying() {
        return _player != null && !_isPaused;
    }

    public boolean isPaused() {
        return _player != null && _isPaused;
    }

    public boolean isBuffering() {
        return _player != null && _isBuffering;
    }

    public StreamType getStreamType() {
        return _streamType;
    }

    /** The address being played, null once stopped. */
    public String getStreamUrl() {
        return _streamUrl;
    }

    /** The address as it was given to play. */
    public String getOriginalStreamUrl() {
        return _originalStreamUrl;
    }

    public String getStreamName() {
        return _streamName;
    }

    public int getCurrentPosition() {
        // 0 while stopped or still buffering, because an unprepared player has no position.
        return (_player == null || _isBuffering) ? 0 : _player.getCurrentPosition();
    }

    public int getDuration() {
        // 0 in the same cases as getCurrentPosition.
        return (_player == null || _isBuffering) ? 0 : _player.getDuration();
    }

    public void seekTo(int position) {
        // A seek while buffering or stopped is dropped.
        if (_player != null && !_isBuffering) {
            _player.seekTo(position);
        }
    }
}
