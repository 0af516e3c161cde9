package com.quavaren.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;

/**
 * Plays a video, and the ads that come with it, in a SimpleVideoPlayer. The video ad SDK this would
 * drive is not served here, so its ad side is a plain stand-in that shows no ad: the content plays
 * at once, the progress is hidden when it is prepared, and the activity closes when it ends.
 */
public class VideoPlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface ProgressController {
        void hideProgress();
    }

    private final Activity _activity;
    private final ProgressController _progressController;
    private final SimpleVideoPlayer _player;
    private final String _url;

    /**
     * @param adUiContainer where the ad SDK would put its controls; the stand-in shows none
     */
    public VideoPlayerController(Activity activity, ProgressController progressController, SimpleVideoPlayer player,
                                 ViewGroup adUiContainer, String url) {
        _activity = activity;
        _progressController = progressController;
        _player = player;
        _url = url;
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
    }

    public void play() {
        _player.setVideoURI(Uri.parse(_url));
        _player.start();
    }

    public void pause() {
        _player.pause();
    }

    public void resume() {
        _player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _progressController.hideProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        _activity.finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        _activity.finish();
        return true;
    }
}
