/*
 * Robolectric tests of MainActivity's home screen, drawer navigation and stream choice by
 * location. setUp clears the static call logs of Localytics and QuantcastClient, then launches the
 * activity through AppHost with the rewards gate skipped. The tests then inspect on-screen texts,
 * the banner WebView, those call logs and host.mediaService after pumping.
 */
package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.localytics.android.Localytics;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The call lists are static and outlive each test, so they are cleared before launch to
        // hold only this activity's calls.
        Localytics.calls.clear();
        QuantcastClient.calls.clear();
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    /**
     * Gathers texts from the whole window's view tree, so an assertion can find a string anywhere
     * on screen.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void startShowsHomeScoresThePlayerAndTheBanner() {
        List<String> texts = texts();
        // Score entries join team, score and status with newlines; for the live game either the
        // single line or the full entry passes.
        assertTrue(texts.toString(), texts.contains("NYJ 17\nNE 24\nFinal"));
        assertTrue(texts.contains("BUF 7") || texts.contains("MIA 3\nBUF 7\nQ2 5:11"));
        assertTrue(texts.contains("Morning Show") || texts.contains("Afternoon Drive"));
        assertTrue(shadowOf(bannerWebView()).getLastLoadDataWithBaseURL().data.contains("Listen live 24/7"));
        assertTrue(Localytics.calls.contains("openSession: "));
    }

    /**
     * The banner WebView must be the first child of the first child of mainBannerAdContainer, or
     * the casts fail.
     */
    private WebView bannerWebView() {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.mainBannerAdContainer);
        return (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aDrawerChoiceTagsItsEventAndRefreshesTheBanner() throws Exception {
        Fragment banner = activity.getSupportFragmentManager().findFragmentByTag("banner ad");
        // The banner loader with id 0 is captured so that a refresh shows up as a different loader
        // instance.
        Object loader = banner.getLoaderManager().getLoader(0);

        activity.findViewById(R.id.menuAudio).performClick();
        host.pump(1000);

        assertTrue(Localytics.calls.toString(), Localytics.calls.contains("tagEvent: Menu: Audio"));
        // The Quantcast label list reflects the state after setUp: logged out, not streaming, on
        // audio.Latest.
        assertTrue(QuantcastClient.calls.contains("logEvent: menu.Audio [app, sports, logged_out, not_streaming, audio.Latest]"));
        assertNotSame(loader, banner.getLoaderManager().getLoader(0));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("audio").isResumed());
        // Back returns to home, where the content container holds exactly one scores list.
        activity.onBackPressed();
        host.pump(1000);
        assertEquals(1, ScreensTest.count(activity.findViewById(R.id.mainContentContainer), R.id.scoreViewGames));
        activity.findViewById(R.id.menuAudio).performClick();
        host.pump(1000);

        // The same item again neither tags nor refreshes.
        int tags = Localytics.calls.size();
        // The loader is read again after the second Audio selection, so the comparison covers only
        // the third tap.
        loader = banner.getLoaderManager().getLoader(0);
        activity.findViewById(R.id.menuAudio).performClick();
        host.pump(500);
        assertEquals(tags, Localytics.calls.size());
        assertEquals(loader, banner.getLoaderManager().getLoader(0));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Presses play and pumps 4000, long enough for a default pre-roll to hand over, then returns
     * the URL the service ends on.
     */
    private String playedAfterPlay() throws Exception {
        activity.findViewById(R.id.playerPlayButton).performClick();
        host.pump(4000);
        return host.mediaService.getStreamUrl();
    }

    @Test
    public void aLocationInsideAnAffiliateRadiusPicksItsStream() throws Exception {
        // These coordinates must fall inside the radius of the affiliate whose link is
        // settings_stream_providence_link.
        activity.onLocationChanged(at(41.80, -71.40));
        assertEquals(activity.getString(R.string.settings_stream_providence_link), playedAfterPlay());
    }

    @Test
    public void aLocationOutsideTheAffiliateRadiiKeepsTheMainStream() throws Exception {
        // These coordinates fall outside every affiliate radius, so the main link stays.
        activity.onLocationChanged(at(40.71, -74.00));
        assertEquals(activity.getString(R.string.settings_stream_link), playedAfterPlay());
    }
}
