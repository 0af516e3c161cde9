/*
 * Robolectric tests for live-stream playback in MainActivity. They cover the play button and the
 * pre-roll step chosen before the stream: an audio pre-roll with a companion dialog, a video
 * pre-roll in VideoPlayerActivity, or none. They also cover affiliate stream switching and the
 * frequency rules of PreRollManager. Each test launches the activity through an AppHost with the
 * rewards gate skipped, drives it by clicks and controller lifecycle calls, and calls host.pump
 * before asserting on host.mediaService. The stubs.preroll system property selects the pre-roll
 * kind; left unset, a test gets an audio pre-roll.
 */
package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavaren.media.MediaService;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.PreRollManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    private AppHost host;
    /**
     * Kept so tests can drive pause, stop, restart, resume and destroy on the same activity
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View playButton;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().skipRewardsGate();
        controller = host.launch(new Intent(host.app, MainActivity.class));
        activity = controller.get();
        // The tests read the selected state of this button as the player bar's own idea of
        // "playing".
        playButton = activity.findViewById(R.id.playerPlayButton);
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so without this a value set by one test would steer the
        // pre-roll choice in every later test.
        System.clearProperty("stubs.preroll");
    }

    @Test
    public void playAndStopFollowTheServiceBroadcasts() throws Exception {
        // "none" skips the pre-roll, so the first click goes straight to the live stream.
        System.setProperty("stubs.preroll", "none");
        playButton.performClick();
        host.pump(100);
        // After only 100 the button is already selected while the title still shows the buffering
        // text, so the bar reacts before the stream is ready.
        assertTrue(playButton.isSelected());
        assertEquals(activity.getString(R.string.player_buffering),
                ((TextView) activity.findViewById(R.id.playerScheduleTitle)).getText().toString());

        // By a further 2000 buffering has ended: the service plays the live link, the progress bar
        // is hidden and the title holds a schedule entry, either one accepted.
        host.pump(2000);
        assertEquals(MediaService.StreamType.LIVE_STREAM, host.mediaService.getStreamType());
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());
        assertTrue(host.mediaService.isPlaying() && !host.mediaService.isBuffering());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.playerProgressBar).getVisibility());
        String title = ((TextView) activity.findViewById(R.id.playerScheduleTitle)).getText().toString();
        assertTrue(title, title.equals("Morning Show") || title.equals("Afternoon Drive"));

        // A second click on the same button stops playback, and the service reports not playing
        // after 500.
        playButton.performClick();
        host.pump(500);
        assertFalse(playButton.isSelected());
        assertFalse(host.mediaService.isPlaying());
    }

    @Test
    public void anAudioPreRollPlaysWithItsCompanionThenTheStream() throws Exception {
        // stubs.preroll is unset here, so the default audio pre-roll runs: after 1000 the service
        // plays AppHost.PREROLL and its companion is the latest dialog.
        playButton.performClick();
        host.pump(1000);
        assertEquals(AppHost.PREROLL, host.mediaService.getStreamUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(playButton.isSelected());

        // After a further 3000 the pre-roll has handed over to the live link, and the button stays
        // selected through the switch.
        host.pump(3000);
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());
        assertTrue(playButton.isSelected());

        // closing the companion once the stream plays leaves the bar playing
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump(500);
        assertTrue(playButton.isSelected());
        assertTrue(host.mediaService.isPlaying());
    }

    @Test
    public void aLinkInTheCompanionOpensItWhileThePreRollPlaysOn() throws Exception {
        playButton.performClick();
        host.pump(1000);
        // The companion dialog holds a WebView, and calling its WebViewClient directly stands for
        // a tap on a link inside it.
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.playerAdWebView);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/pages/banner-target.html");
        host.pump(300);
        // The link opens in WebActivity instead of loading inside the companion.
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping the activity, as happens while WebActivity covers it, must not stop
        // the pre-roll audio.
        controller.pause().stop();
        assertEquals(AppHost.PREROLL, host.mediaService.getStreamUrl());

        // back before the pre-roll ends, the stream follows it
        controller.restart().resume();
        host.pump(3000);
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());
    }

    @Test
    public void aPreRollAnsweredAfterThePlayerIsGoneIsDropped() throws Exception {
        playButton.performClick();
        // The activity is destroyed before the pre-roll request is answered, so the late answer
        // must start nothing.
        controller.pause().stop().destroy();
        host.pump(1000);
        assertFalse(host.mediaService.isPlaying());
    }

    @Test
    public void aDirectVideoGoesOnFromItsPauseAfterAShortLossOfFocus() {
        // Built on its own with a data URI, outside the host's MainActivity.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(host.app, VideoPlayerActivity.class)
                .setData(Uri.parse("http://127.0.0.1:8765/video/preroll.mp4"))).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        video.start();
        // A transient loss only pauses the video, so the following gain starts it again.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aVideoPreRollOpensThePlayerThenTheStream() throws Exception {
        // "video" makes the pre-roll a video that is opened for a result.
        System.setProperty("stubs.preroll", "video");
        playButton.performClick();
        host.pump(1000);
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/video/preroll.mp4", video.getDataString());
        // The live stream waits while the video runs.
        assertFalse(host.mediaService.isPlaying());

        // the platform's order on return: restart, start, result, resume
        controller.pause().stop().restart();
        // The stream must start from this result, which arrives before resume.
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
        controller.resume();
        host.pump(1500);
        assertEquals(activity.getString(R.string.settings_stream_link), host.mediaService.getStreamUrl());
        // Null here shows that the video player was not launched a second time after the return.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anAffiliateChoiceSwitchesAndPlaysItsStream() throws Exception {
        System.setProperty("stubs.preroll", "none");
        activity.findViewById(R.id.menuAffiliates).performClick();
        host.pump(200);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 in the affiliate list must be the entry whose link is
        // settings_stream_springfield_link.
        list.getListView().performItemClick(null, 2, 2);
        host.pump(1500);
        assertEquals(activity.getString(R.string.settings_stream_springfield_link), host.mediaService.getStreamUrl());
    }

    /** Records which kind of pre-roll the manager asks for. */
    private static class Listener implements PreRollManager.PreRollListener {
        /**
         * Each callback appends one tag with the kind and, for video or audio, the URL; the
         * companion and confirm arguments are ignored.
         */
        final List<String> calls = new ArrayList<>();
        public void playVideoPreRoll(String url, String confirm) { calls.add("video " + url); }
        public void playAudioPreRoll(String url, String companion, String confirm) { calls.add("audio " + url); }
        public void playNoPreRoll() { calls.add("none"); }
        public void playXappPreroll() { calls.add("xapp"); }
    }

    /**
     * Runs one pre-roll decision and returns the newest recorded call. It removes that call so the
     * shared listener holds only unread calls. If the manager makes no callback within 500,
     * remove(-1) throws an IndexOutOfBoundsException.
     */
    private String preRoll(PreRollManager manager, Listener listener, boolean isWiFi) throws Exception {
        manager.doPreRoll(isWiFi, false);
        host.pump(500);
        return listener.calls.remove(listener.calls.size() - 1);
    }

    @Test
    public void preRollFrequencyRules() throws Exception {
        // The settings_abacast_id resource serves as the feed for every manager below.
        String feed = activity.getString(R.string.settings_abacast_id);
        Listener listener = new Listener();

        // With 0 as third argument, each WiFi call asks for an audio pre-roll, while the call with
        // isWiFi false gets none.
        PreRollManager everyTime = new PreRollManager(true, feed, 0, -2, listener);
        assertEquals("audio " + AppHost.PREROLL, preRoll(everyTime, listener, true));
        assertEquals("audio " + AppHost.PREROLL, preRoll(everyTime, listener, true));
        assertEquals("none", preRoll(everyTime, listener, false));

        // -1 plays the pre-roll on the first call only, then gives none.
        PreRollManager once = new PreRollManager(true, feed, -1, -2, listener);
        assertEquals("audio " + AppHost.PREROLL, preRoll(once, listener, true));
        assertEquals("none", preRoll(once, listener, true));

        // 5 plays it on the first call, and the second call, made right after, gets none.
        PreRollManager gap = new PreRollManager(true, feed, 5, -2, listener);
        assertEquals("audio " + AppHost.PREROLL, preRoll(gap, listener, true));
        assertEquals("none", preRoll(gap, listener, true));

        // -2 as third argument never plays one, while 0 instead of -2 as fourth argument turns the
        // answer into the xapp kind.
        assertEquals("none", preRoll(new PreRollManager(true, feed, -2, -2, listener), listener, true));
        assertEquals("xapp", preRoll(new PreRollManager(true, feed, 0, 0, listener), listener, true));

        // Even the every-time manager gets none once stubs.preroll is "none", so in these tests
        // the property takes precedence over the frequency rule.
        System.setProperty("stubs.preroll", "none");
        assertEquals("none", preRoll(new PreRollManager(true, feed, 0, -2, listener), listener, true));
    }
}
