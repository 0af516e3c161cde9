/*
 * Tests the feed requests and loaders against feeds from a local server started before each test.
 * Queued requests report through listeners that all append to one results list. next waits for the
 * first entry by running the main looper, so responses and errors come back in order of arrival.
 * Edge cases with small inline documents skip the queue and call parseNetworkResponse directly
 * through parse. Loaders run synchronously through loadInBackground.
 */
package com.talvetix.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.datatype.AudioItem;
import com.talvetix.datatype.AudioShowItem;
import com.talvetix.datatype.FeedItem;
import com.talvetix.datatype.GameScore;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.datatype.PodcastFeedRequest;
import com.talvetix.datatype.Schedule;
import com.talvetix.datatype.ScheduleFeedItem;
import com.talvetix.datatype.ScoreTab;
import com.talvetix.datatype.Show;
import com.talvetix.datatype.VideoFeedItem;
import com.talvetix.datatype.WeeiVideoFeedItem;
import com.talvetix.datatype.YouTubeFeedItem;
import com.talvetix.datatype.YouTubeJsonFeedItem;
import com.talvetix.loader.WebLoadTask;
import com.talvetix.stubs.StandInServer;
import com.talvetix.util.StringLoader;
import com.talvetix.weei.BlogFeedRequest;
import com.talvetix.weei.AppHost;
import com.talvetix.weei.R;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each feed type the screens load, fetched from the stand-in server through the app's own request
 * and loader classes, with the values a feed may leave out.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRequestsTest {

    /**
     * Successes and errors share this list, so a failed request makes next return a VolleyError
     * where the test expects data, and the test then fails on that value's type.
     */
    private final List<Object> results = new ArrayList<>();
    private Context context;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        queue = QuavaRenVolley.newRequestQueue(context);
    }

    private <T> Response.Listener<T> listener() {
        // Both listener factories use results::add, so whichever callback Volley makes lands in
        // the same list.
        return results::add;
    }

    private Response.ErrorListener errors() {
        return results::add;
    }

    private <T> T fetch(Request<T> request) throws InterruptedException {
        queue.add(request);
        return next();
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // Polls up to 400 times with a 25 ms sleep, about ten seconds in all. Idling the main
        // looper runs the callbacks Volley posts to the main thread. If nothing arrives, remove(0)
        // throws IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return (T) results.remove(0);
    }

    private static <T> T parse(XmlBasedDataRequest<T> request, String body) {
        // Parses a body synchronously, with no queue or network. The NetworkResponse carries no
        // headers, so any charset choice comes from the request itself.
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))).result;
    }

    @Test
    public void newsFeedsReadTheirAuthorElementAndDate() throws Exception {
        List<NewsFeedItem> news = fetch(new NewsFeedItem.NewsFeedRequest(context.getString(R.string.settings_thornography_feed),
                new NewsFeedItem.Tags(), listener(), errors()));
        assertEquals(2, news.size());
        assertEquals("Patriots open camp with a new look on defense", news.get(0).getTitle());
        assertEquals("Pat Writer", news.get(0).getAuthor());
        // withZone fixes the output zone, so the expected text does not depend on the machine's
        // default zone.
        assertEquals("Mon, 03 Mar 2014 02:30 PM", news.get(0).getDateString(withZone("EST")));

        List<NewsFeedItem> blog = fetch(new BlogFeedRequest(context.getString(R.string.settings_thornography_feed), listener(), errors()));
        assertEquals("Sam Columnist", blog.get(1).getAuthor());

        // A date without a numeric offset is read as -0400; a missing author stays null.
        String item = "<item><title>T</title><pubDate>Mon, 03 Mar 2014 14:30:00</pubDate></item>";
        NewsFeedItem bare = parse(new NewsFeedItem.NewsFeedRequest("x", new NewsFeedItem.Tags(), null, null), "<rss>" + item + "</rss>").get(0);
        assertNull(bare.getAuthor());
        // 14:30 at -0400 is 18:30 UTC, printed as 06:30 PM.
        assertEquals("Mon, 03 Mar 2014 06:30 PM", bare.getDateString(withZone("UTC")));
        // The blog request decodes UTF-8 whatever the headers say.
        assertEquals("Café", parse(new BlogFeedRequest("x", null, null), "<rss><item><title>Café</title></item></rss>").get(0).getTitle());
    }

    private static SimpleDateFormat withZone(String zone) {
        // Cloning leaves the shared DATE_OUTPUT_FORMAT in its own zone; setting the zone on it
        // directly would change the output for every later caller.
        SimpleDateFormat format = (SimpleDateFormat) FeedItem.DATE_OUTPUT_FORMAT.clone();
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    @Test
    public void podcastsFallBackToTheEnclosureForAMissingLink() throws Exception {
        List<PodcastFeedItem> items = fetch(new PodcastFeedRequest(context.getString(R.string.settings_audio_latest_feed), listener(), errors()));
        assertEquals(2, items.size());
        // The first episode has a page link of its own. The second has none, so its link is its
        // enclosure's audio URL.
        assertEquals("http://127.0.0.1:8765/pages/episode1.html", items.get(0).getLink());
        assertEquals("http://127.0.0.1:8765/audio/episode1.mp3", items.get(0).getMediaLink());
        assertEquals("http://127.0.0.1:8765/audio/episode2.mp3", items.get(1).getLink());
    }

    @Test
    public void tileAndTabFeedsKeepMissingValuesNull() throws Exception {
        List<AudioItem> tiles = fetch(new AudioItem.AudioItemRequest(context.getString(R.string.settings_audio_on_demand_feed), listener(), errors()));
        assertEquals(2, tiles.size());
        assertEquals("Morning Show", tiles.get(0).getTitle());
        assertEquals("http://127.0.0.1:8765/feeds/podcasts.xml", tiles.get(0).getUrl());
        List<ScoreTab> tabs = fetch(new ScoreTab.ScoreTabRequest(context.getString(R.string.settings_score_tab_feed), listener(), errors()));
        assertEquals("MLB", tabs.get(1).getTitle());

        // Inline content elements with only a title check that an absent image or URL stays null.
        assertNull(parse(new AudioItem.AudioItemRequest("x", null, null), "<c><content><title>T</title></content></c>").get(0).getImage());
        assertNull(parse(new ScoreTab.ScoreTabRequest("x", null, null), "<t><content><title>T</title></content></t>").get(0).getUrl());
    }

    @Test
    public void showsPairTheirSocialLinksOnlyWhenNamesTypesAndLinksMatch() throws Exception {
        List<AudioShowItem> shows = fetch(new AudioShowItem.AudioShowRequest(context.getString(R.string.settings_shows_feed), listener(), errors()));
        assertEquals(2, shows.size());
        AudioShowItem.SocialInfo twitter = shows.get(0).getSocialInfos().get(1);
        assertTrue(twitter.isTwitter());
        assertEquals("@morningshow", twitter.name);
        assertTrue(shows.get(1).getSocialInfos().isEmpty());

        // The second show has no name and is expected to be dropped. The first show's option has a
        // type and a URL but no name, so it yields no social info.
        List<AudioShowItem> unpaired = parse(new AudioShowItem.AudioShowRequest("x", null, null),
                "<s><show><name>T</name><option type='facebook'><url>u</url></option></show><show><image>i</image></show></s>");
        assertEquals(1, unpaired.size());
        assertTrue(unpaired.get(0).getSocialInfos().isEmpty());
    }

    @Test
    public void scoresTakeTheSportOfTheirGroup() throws Exception {
        // The scores feed is fetched as a string and parsed directly. The third game has no home
        // score and is expected to get an empty string.
        String feed = StringLoader.loadString("http://127.0.0.1:8765/feeds/scores.xml");
        List<GameScore> scores = parse(new GameScore.GameScoreRequest("x", null, null), feed);
        assertEquals(3, scores.size());
        assertEquals("NFL", scores.get(1).getSport());
        assertEquals("BUF", scores.get(1).getHomeTeam());
        assertEquals("Q2 5:11", scores.get(1).getTime());
        assertEquals("MLB", scores.get(2).getSport());
        assertEquals("", scores.get(2).getHomeScore());
        // loadString returns null for a file the server does not have.
        assertNull(StringLoader.loadString("http://127.0.0.1:8765/feeds/none.xml"));
    }

    @Test
    public void videoJsonGivesWatchLinksAndFailsWholeOnAMissingKey() throws Exception {
        List<YouTubeJsonFeedItem> videos = fetch(new YouTubeJsonFeedItem.YouTubeJsonRequest(context.getString(R.string.settings_video_feed), listener(), errors()));
        assertEquals(2, videos.size());
        assertEquals("https://www.youtube.com/watch?v=video2", videos.get(1).getLink());
        assertEquals("http://127.0.0.1:8765/images/tile-green.png", videos.get(1).getThumbnailLink());
        assertEquals("Sun, 01 Mar 2015 12:00 PM", videos.get(0).getDateString(withZone("UTC")));

        byte[] missingId = "{\"items\":[{\"snippet\":{}}]}".getBytes(StandardCharsets.UTF_8);
        // The anonymous subclass exposes parseNetworkResponse, so a body whose only item lacks its
        // id can be parsed without the network. One missing key fails the whole response with a
        // ParseError rather than skipping the item.
        Response<?> failed = new YouTubeJsonFeedItem.YouTubeJsonRequest("x", null, null) {
            Response<?> parse(byte[] body) {
                return parseNetworkResponse(new NetworkResponse(body));
            }
        }.parse(missingId);
        assertTrue(failed.error instanceof ParseError);
    }

    @Test
    public void videoFeedsReadTheirNavigationItemsFeedWithOrdinalOrMissingDates() throws Exception {
        // The link from feedFile serves this inline feed, and both video loaders read it through
        // the navigation item.
        String link = AppHost.feedFile("<rss><item><title>Clip</title><media:content url='https://www.youtube.com/v/abc?v='/></item></rss>", StandardCharsets.UTF_8);
        NavigationItem item = new NavigationItem(1, 0, "Video", "video", NavigationItem.NavigationType.OPENVIDEO, link, false, 7, 0);
        assertEquals("Clip", new VideoFeedItem.VideoFeedItemLoader(context, item).loadInBackground().get(0).getTitle());
        // An empty v in the query leaves the id to the path.
        assertEquals("http://i.ytimg.com/vi/abc/default.jpg",
                new YouTubeFeedItem.YouTubeFeedItemLoader(context, item).loadInBackground().get(0).getThumbnailLink());
        // Uses the same folder as the schedule feed, with the file name swapped for the list form,
        // read by the schedule list loader.
        NavigationItem schedule = new NavigationItem(1, 1, "Schedule", "schedule", NavigationItem.NavigationType.OPENSCHEDULEPG,
                context.getString(R.string.settings_schedule_feed).replace("schedule.xml", "schedule-list.xml"), false, 8, 0);
        assertEquals("Morning Show", new ScheduleFeedItem.ScheduleFeedItemLoader(context, schedule).loadInBackground().get(0).getTitle());

        List<WeeiVideoFeedItem> videos = parse(new WeeiVideoFeedItem.VideoFeedRequest("x", null, null),
                "<rss><item><title>A</title><pubDate>Sun, 1st Mar 2015 12:00</pubDate></item><item><title>B</title></item></rss>");
        // The ordinal "1st" is read as day 1, and 12:00 prints as 04:00 PM UTC, which means the
        // time was read at -0400. An item without a pubDate has a null date string.
        assertEquals("Sun, 01 Mar 2015 04:00 PM", videos.get(0).getDateString(withZone("UTC")));
        assertNull(videos.get(1).getDateString());

        // A function code that no type has is parcelled and read back as none.
        Parcel parcel = Parcel.obtain();
        new NavigationItem(1, 0, "X", "x", NavigationItem.NavigationType.getForValue(999), link, false, 1, 0).writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first written field.
        parcel.setDataPosition(0);
        // getForValue(999) finds no type, and the item goes through the parcel and comes back with
        // a null type.
        assertNull(NavigationItem.CREATOR.createFromParcel(parcel).getType());
    }

    @Test
    public void aWebLoadReportsItsPage() throws Exception {
        // WebLoadTask hands the page to results::add, so next waits for it just as it does for a
        // Volley response.
        new WebLoadTask(results::add).execute(context.getString(R.string.settings_schedule_feed));
        String page = next();
        assertTrue(page, page.startsWith("<?xml"));
    }

    @Test
    public void scheduleLoaderFindsTheShowOnAirAndNoneForAMissingDay() throws Exception {
        Schedule schedule = new Schedule.ScheduleLoader(context, context.getString(R.string.settings_schedule_feed)).loadInBackground();
        Show show = schedule.getCurrentShow();
        // The expected show depends on the hour in US/Eastern when the test runs: before noon the
        // morning show, otherwise the afternoon one.
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern")).get(Calendar.HOUR_OF_DAY) < 12;
        assertEquals(morning ? "Morning Show" : "Afternoon Drive", show.getTitle());
        // The remaining time is in milliseconds and must be above 0 and at most 12 hours, which is
        // 43,200,000 ms.
        assertTrue(show.getTimeRemaining() > 0 && show.getTimeRemaining() <= 12 * 3600 * 1000L);

        String noDays = AppHost.feedFile("<show_schedule><day value='Someday'><show title='x' time_start='00:00:00' time_end='00:00:00'/></day></show_schedule>",
                StandardCharsets.UTF_8);
        // The feed's only day value is not a weekday, so there is no show for today and
        // getCurrentShow returns null.
        assertNull(new Schedule.ScheduleLoader(context, noDays).loadInBackground().getCurrentShow());
    }
}
