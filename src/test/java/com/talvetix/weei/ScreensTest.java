/*
 * Robolectric tests that launch MainActivity through an AppHost built with skipRewardsGate() and
 * drive its screens by clicks, back presses and direct fragment calls. They then assert on views,
 * loaded WebView URLs, started intents, recorded Localytics calls and bound service connections.
 * The tap and back helpers pump the host after acting, so assertions read the screen the action
 * leads to.
 */
package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.localytics.android.Localytics;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.activity.WebActivity;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.datatype.ScoreTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new host and activity are built before every test, so each one starts from the launch
        // screen.
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Pumping after the click lets callers assert on the screen the click leads to, not the
        // one it leaves.
        host.pump(1500);
    }

    private void back() throws Exception {
        activity.onBackPressed();
        host.pump(1000);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.mainContentContainer).findViewById(android.R.id.list);
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(activity.findViewById(id), texts);
        return texts;
    }

    private int scoreScrollers() {
        // Counting rather than finding one view catches a screen holding the score scroller twice,
        // which findViewById would hide.
        return count(activity.findViewById(R.id.mainContentContainer), R.id.scoreViewGames);
    }

    static int count(View view, int id) {
        // The view itself counts too, then every descendant depth first; a matching group with two
        // matching children gives 3.
        int found = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i), id);
        }
        return found;
    }

    @Test
    public void scoresShowTabsTheirPageAndOpenLinksWithOneScrollerAfterBack() throws Exception {
        tap(R.id.menuScores);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.scoresTabContainer);
        assertEquals(2, tabs.getChildCount());
        WebView page = (WebView) activity.findViewById(R.id.scoresWebView);
        assertEquals("http://127.0.0.1:8765/pages/scores-nfl.html", shadowOf(page).getLastLoadedUrl());

        // Clearing the shared call list first makes the next assertion see only the event the tab
        // click tags.
        Localytics.calls.clear();
        tabs.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1:8765/pages/scores-mlb.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("[tagEvent: Scores: MLB]", Localytics.calls.toString());

        // This video link is taken over (true) and starts VideoPlayerActivity instead of loading
        // in the page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/video/highlights.mp4"));
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/pages/scores-mlb-game.html");
        host.pump(1000);
        // Looked up again after pumping, so the assertion reads the scoresWebView on screen now,
        // not the earlier reference.
        WebView game = (WebView) activity.findViewById(R.id.scoresWebView);
        assertEquals("http://127.0.0.1:8765/pages/scores-mlb-game.html", shadowOf(game).getLastLoadedUrl());

        // After back, the main container must hold exactly one score scroller, not one per visit.
        back();
        assertEquals(1, scoreScrollers());

        // a game in the scroller opens its own page
        ((ViewGroup) activity.findViewById(R.id.scoreViewGames)).getChildAt(0).performClick();
        host.pump(1000);
        game = (WebView) activity.findViewById(R.id.scoresWebView);
        assertEquals("http://127.0.0.1:8765/pages/scores-nfl-game.html", shadowOf(game).getLastLoadedUrl());
    }

    @Test
    public void scoreTabsThatArriveBeforeTheFirstLayoutAreBuiltByIt() throws Exception {
        // The tab feed is fetched once through the same queue and kept, to be handed to the
        // fragment by hand.
        List<ScoreTab> feed = new ArrayList<>();
        activity.getRequestQueue().add(new ScoreTab.ScoreTabRequest(activity.getString(R.string.settings_score_tab_feed), feed::addAll, null));
        host.pump(1000);
        ScoresFragment scores = new ScoresFragment();
        activity.showSubFragment(scores, "scores");
        activity.getSupportFragmentManager().executePendingTransactions();
        // Cancelling requests tagged with the fragment leaves the hand-fed feed as the only
        // response it gets, delivered right after the transaction runs and before any pump lays
        // the screen out.
        activity.getRequestQueue().cancelAll(scores);
        scores.onResponse(feed);
        host.pump(1000);
        assertEquals(2, ((ViewGroup) scores.getView().findViewById(R.id.scoresTabContainer)).getChildCount());
    }

    @Test
    public void aScreenLeftBeforeTheServiceConnectsReleasesItsBinding() throws Exception {
        // Counting first makes the check hold however many connections the launch itself bound.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        for (int menu : new int[] {R.id.menuTeam, R.id.menuAudio}) {
            // Transactions run at once and nothing is pumped inside the loop, so each screen is
            // left before its service connection is delivered.
            activity.findViewById(menu).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.findViewById(R.id.menuHome).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        host.pump(1000);
        // Equal counts mean the bindings made by both screens were released.
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void theTeamsTabsListStoriesAndEpisodes() throws Exception {
        tap(R.id.menuTeam);
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(list().getAdapter().getItem(0) instanceof NewsFeedItem);
        tap(R.id.teamAudioButton);
        assertEquals("Morning show: hour one", texts(android.R.id.list).get(0));
        tap(R.id.teamColumnsButton);
        // Row 1 is clicked with id 1; the reader then shows that row's title.
        list().performItemClick(list().getChildAt(1), 1, 1);
        host.pump(1000);
        assertEquals("Red Sox rotation questions linger", texts(R.id.storyTitle).get(0));
        back();
        assertEquals(1, scoreScrollers());
    }

    @Test
    public void blogStoriesOpenInTheReaderAndVideosOpenTheirPage() throws Exception {
        tap(R.id.menuBlog);
        // The first blog row opens the reader, which fills section, title and author and loads the
        // body HTML with a base URL, markup kept.
        list().performItemClick(list().getChildAt(0), 0, 0);
        host.pump(1000);
        assertEquals("[Thornography]", texts(R.id.storySectionName).toString());
        assertEquals("[Patriots open camp with a new look on defense]", texts(R.id.storyTitle).toString());
        assertEquals("[Pat Writer]", texts(R.id.storyAuthor).toString());
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.storyWebView)).getLastLoadDataWithBaseURL().data
                .contains("<b>three</b> new starters"));
        back();
        assertEquals(2, list().getAdapter().getCount());

        tap(R.id.menuVideo);
        list().performItemClick(list().getChildAt(1), 1, 1);
        // A video row starts WebActivity with the video's page in the link extra instead of
        // playing it in the app.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=video2", page.getStringExtra("link"));
    }

    @Test
    public void theReaderOpensAStoryWithoutADescription() throws Exception {
        // Every field but the title, date and page URL is null, and the reader must still open.
        NewsFeedItem story = new NewsFeedItem("Quick hit", "Mon, 03 Mar 2014 14:30:00 -0500", null, null, "http://127.0.0.1:8765/pages/terms.html", null);
        Fragment reader = StoryFragment.newInstance("Opinion", 0xFF0B2A5B, R.drawable.title_line, story);
        activity.showSubFragment(reader, "story");
        host.pump(1000);
        assertEquals("[Quick hit]", texts(R.id.storyTitle).toString());
        // isResumed shows the reader got through its start despite the null fields.
        assertTrue(reader.isResumed());
    }
}
