package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.localytics.android.Localytics;
import com.quantcast.measurement.service.QuantcastClient;
import com.quavaren.media.MediaService;
import com.talvetix.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioAndShowsTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    /**
     * 1500 ms is fifteen pump steps, enough for the screen change and any service command it sends
     * to settle.
     */
    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump(1500);
    }

    /**
     * getChildAt indexes only the rows on screen, so the adapter position is shifted by the first
     * visible position; a row scrolled off screen yields null.
     */
    private View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void aTabSwitchTagsItsEventAndShowsTheTiles() throws Exception {
        tap(R.id.menuAudio);
        // Cleared after the audio screen opens, so the recorded calls hold only what the tab
        // switch itself logs.
        Localytics.calls.clear();
        QuantcastClient.calls.clear();
        tap(R.id.audioOnDemandButton);

        assertEquals("[tagEvent: Audio: On Demand]", Localytics.calls.toString());
        // The event's labels carry the app's current state, here signed out and not streaming.
        assertEquals("[logEvent: audio.On Demand [app, sports, logged_out, not_streaming, audio.On Demand]]",
                QuantcastClient.calls.toString());
        GridView grid = (GridView) activity.findViewById(R.id.audioGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.audioOnDemandButton).isSelected());
        assertFalse(activity.findViewById(R.id.audioLatestButton).isSelected());
    }

    @Test
    public void thePlayerBarOnDemandButtonOpensOnDemandFromHomeAndFromAudio() throws Exception {
        // Pressed from the home screen without opening audio first; the button must still land on
        // the on-demand tab with its tiles loaded.
        tap(R.id.playerOnDemandButton);
        assertTrue(activity.findViewById(R.id.audioOnDemandButton).isSelected());
        assertEquals(2, ((GridView) activity.findViewById(R.id.audioGrid)).getAdapter().getCount());

        // Moving to the latest tab first proves that the button reselects on-demand rather than
        // keeping the last tab.
        tap(R.id.audioLatestButton);
        tap(R.id.playerOnDemandButton);
        assertTrue(activity.findViewById(R.id.audioOnDemandButton).isSelected());
        assertFalse(activity.findViewById(R.id.audioLatestButton).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioGrid).getVisibility());
    }

    @Test
    public void theListedEpisodeRowPlaysPausesResumesSeeksAndHandsOver() throws Exception {
        tap(R.id.menuAudio);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The play control stays hidden until its row is the one playing.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.podcastItemPlay).getVisibility());

        // Position 1 is the second episode, so the service should switch to episode2.mp3.
        list.performItemClick(row(list, 1), 1, 1);
        host.pump(1500);
        View play = row(list, 1).findViewById(R.id.podcastItemPlay);
        SeekBar seekBar = (SeekBar) row(list, 1).findViewById(R.id.podcastItemSeekBar);
        assertEquals(MediaService.StreamType.PODCAST, host.mediaService.getStreamType());
        assertEquals("http://127.0.0.1:8765/audio/episode2.mp3", host.mediaService.getStreamUrl());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertTrue(play.isSelected());
        // AppHost gives any source other than the live streams and the pre-roll a one-minute
        // length, so the seek bar's maximum is 60000 ms.
        assertEquals(60_000, seekBar.getMax());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.podcastItemPlay).getVisibility());

        // The same control pauses and resumes, and its selected state follows playback.
        play.performClick();
        host.pump(500);
        assertTrue(host.mediaService.isPaused());
        assertFalse(play.isSelected());
        play.performClick();
        host.pump(500);
        assertTrue(host.mediaService.isPlaying());

        // A seek to 30000 ms, half of the episode; the pump of just over a second lets a progress
        // update reach the seek bar, and >= allows for playback moving past it.
        host.mediaService.seekTo(30_000);
        host.pump(1100);
        assertTrue(seekBar.getProgress() >= 30_000);

        // Tapping another row hands the service to that episode and hides the control on the row
        // that was playing.
        list.performItemClick(row(list, 0), 0, 0);
        host.pump(1500);
        assertEquals("http://127.0.0.1:8765/audio/episode1.mp3", host.mediaService.getStreamUrl());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.podcastItemPlay).getVisibility());
    }

    @Test
    public void aShowsPageHasItsContactsSocialLinksAndEpisodes() throws Exception {
        tap(R.id.menuShows);
        GridView grid = (GridView) activity.findViewById(R.id.showsGrid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.pump(1500);

        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(activity.findViewById(R.id.showContactContainer), texts);
        // collectTexts reads the texts in layout order, so each label is followed by its value.
        assertEquals("[Call, 6175550100, Text, 6175550101, Facebook, Morning Show on Facebook, Twitter, @morningshow]",
                texts.toString());
        ListView episodes = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, episodes.getAdapter().getCount());

        View twitter = activity.findViewById(R.id.showTwitterIcon);
        ((View) twitter.getParent()).findViewWithTag("http://127.0.0.1:8765/pages/twitter.html").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/pages/twitter.html", web.getStringExtra("link"));
    }
}
