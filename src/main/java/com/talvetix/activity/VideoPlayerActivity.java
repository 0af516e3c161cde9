/*
 * Shows the intent's data URI as video, either straight in the VideoView or, when the IS_DFP_AD
 * extra is set, through a VideoPlayerController that also gets the ad UI container. onCreate picks
 * the path, onStart asks for audio focus and onStop gives it back, and each focus change pauses or
 * resumes whichever path is active. _isInitialized makes the controller's first resume or focus
 * gain call play(), and every later one call resume(). A progress overlay shown at creation is
 * hidden when the video is prepared, fails, ends buffering, or when the controller calls
 * hideProgress().
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.quavaren.video.SimpleVideoPlayer;
import com.quavaren.video.VideoPlayerController;
import com.talvetix.webactivity.R;

public class VideoPlayerActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, VideoPlayerController.ProgressController {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    private VideoView _videoView;
    private View _progressContainer;
    private VideoPlayerController _videoPlayerController;

    /**
     * Stays false until the controller's first play(), so pause() is never sent to a controller
     * that has not started.
     */
    private boolean _isInitialized;
    private boolean _isDfpAd;
    /**
     * Set from the CLOSE_ON_ERROR extra; onError finishes the activity only when this is true.
     */
    private boolean _closeOnError;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The volume keys then adjust the same music stream that the audio focus request uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();

        _isDfpAd = intent.getBooleanExtra("com.talvetix.IS_DFP_AD", false);
        _closeOnError = intent.getBooleanExtra("com.talvetix.CLOSE_ON_ERROR", false);

        _progressContainer = findViewById(R.id.progressContainer);
        _progressContainer.setVisibility(View.VISIBLE);

        ViewGroup adUiContainer = (ViewGroup) findViewById(R.id.videoAdUiContainer);
        // The view from the layout must be a SimpleVideoPlayer, because it is used as the
        // VideoView and also handed to the controller.
        SimpleVideoPlayer simpleVideoPlayer = (SimpleVideoPlayer) findViewById(R.id.videoView);
        _videoView = simpleVideoPlayer;

        // On the ad path no MediaPlayer listeners are set here, so the controller hides the
        // overlay through hideProgress() instead of onPrepared.
        if (_isDfpAd) {
            _videoPlayerController = new VideoPlayerController(this, this, simpleVideoPlayer, adUiContainer, intent.getDataString());
        } else {
            // On the direct path this activity is the listener, so onPrepared starts playback,
            // onError shows a toast and onCompletion closes the screen.
            _videoView.setVideoURI(getIntent().getData());
            _videoView.setOnCompletionListener(this);
            _videoView.setOnErrorListener(this);
            _videoView.setOnPreparedListener(this);
        }

        Button videoButton = (Button) findViewById(R.id.videoButton);
        // When the extra is present, a click returns RESULT_FIRST_USER to the caller and finishes;
        // otherwise the button is hidden.
        if (getIntent().hasExtra("com.talvetix.BUTTON_TEXT")) {
            videoButton.setText(getIntent().getStringExtra("com.talvetix.BUTTON_TEXT"));
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            });

        } else {
            videoButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If focus is refused, the video is paused and the activity finishes instead of playing
        // without focus.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            if (_videoView != null) {
                _videoView.pause();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_videoPlayerController != null) {
            // The first resume calls play(); after onPause has paused the controller, later
            // resumes call resume().
            if (_isInitialized) {
                _videoPlayerController.resume();
            } else {
                _isInitialized = true;
                _videoPlayerController.play();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_isInitialized && (_videoPlayerController != null)) {
            _videoPlayerController.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the direct path stops playback here; the controller was already paused in onPause.
        if (!_isDfpAd) {
            if (_videoView != null) {
                _videoView.stopPlayback();
            }
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Releases the focus asked for in onStart, which asks again when the activity comes back
        // into view.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onBackPressed() {
        // The back key is swallowed while a controller exists, so the ad path cannot be left with
        // back.
        if (_videoPlayerController == null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // For the controller this matches onResume; for the plain VideoView it restarts
            // playback.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (_videoPlayerController != null) {
                    if (_isInitialized) {
                        _videoPlayerController.resume();
                    } else {
                        _isInitialized = true;
                        _videoPlayerController.play();
                    }
                } else {
                    if (_videoView != null) {
                        _videoView.start();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // All three loss kinds pause, even the one that allows ducking. A controller that
                // has never played falls through to the VideoView check.
                if (_isInitialized && (_videoPlayerController != null)) {
                    _videoPlayerController.pause();
                } else {
                    if ((_videoView != null) && _videoView.isPlaying()) {
                        _videoView.pause();
                    }
                }
                break;
        }
    }

    @Override
    public void hideProgress() {
        _progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _progressContainer.setVisibility(View.GONE);
        // The info listener is attached here so buffering events can show or hide the overlay
        // during playback.
        mediaPlayer.setOnInfoListener(this);
        // A start in the wrong state is logged and shown as a toast instead of crashing the
        // activity.
        try {
            mediaPlayer.start();
        } catch (IllegalStateException ise) {
            Log.e(TAG, "IllegalStateException when starting media player: " + ise.getMessage(), ise);
            Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        _progressContainer.setVisibility(View.GONE);
        Log.e(TAG, "onError: " + what + ", " + extra);
        Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
        if (_closeOnError) {
            finish();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would close the screen whatever the close-on-error setting is.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Buffering start and end toggle the overlay; any other info code is logged, and false
        // reports it as unhandled.
        boolean processed = true;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                _progressContainer.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                _progressContainer.setVisibility(View.GONE);
                break;
            default:
                processed = false;
                Log.d(TAG, "onInfo: " + what + ", " + extra);
                break;
        }
        return processed;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Finishing without setResult leaves the caller the default result, RESULT_CANCELED.
        finish();
    }
}
