package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.BlogFeedFragment;
import com.talvetix.core.NowPlayingFragment;
import com.talvetix.core.PanelsFragment;
import com.talvetix.core.ScheduleFeedFragment;
import com.talvetix.core.TickerFragment;
import com.talvetix.datatype.ImagePanel;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.TickerItem;
import com.talvetix.view.CustomDatePickerFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's screens that this app doesn't open, hosted in MainActivity as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private static final String FEEDS = "http://127.0.0.1:8765/feeds/";

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    /**
     * Arguments are set before the fragment is shown, because a fragment that is already added
     * cannot take new ones. The 2000 ms pump lets the fragment's loaders finish and post their
     * results.
     */
    private <F extends Fragment> F host(F fragment, Bundle args) throws Exception {
        fragment.setArguments(args);
        activity.showSubFragment(fragment, "hosted");
        host.pump(2000);
        return fragment;
    }

    private static String panels(List<ImagePanel> panels) {
        StringBuilder text = new StringBuilder();
        for (ImagePanel panel : panels) {
            text.append(panel.getPanelIndex()).append(' ').append(panel.getImageUrl().replace("http://127.0.0.1:8765/images/", ""))
                    .append(' ').append(panel.getLinkUrl()).append(panel.openLinkOutsideOfApp() ? " outside" : "").append('\n');
        }
        return text.toString();
    }

    @Test
    public void panelFeedsOfEachShapeGiveTheirPanels() throws Exception {
        // The plain XML shape gives three panels numbered from 1; a tel: link is kept as written.
        assertEquals("1 tile-blue.png http://127.0.0.1:8765/pages/banner-target.html\n"
                + "2 tile-green.png tel:6175550100\n"
                + "3 tile-blue.png http://127.0.0.1:8765/pages/terms.html outside\n",
                panels(new ImagePanel.ImagePanelLoader(activity, FEEDS + "panels.xml").loadInBackground()));
        // Here a link without a scheme is kept as written, and an sms: link passes through
        // unchanged.
        assertEquals("1 tile-green.png 127.0.0.1:8765/pages/privacy.html\n2 tile-blue.png sms:6175550101\n",
                panels(new ImagePanel.ImagePanelLoader(activity, FEEDS + "panels-jpg.xml").loadInBackground()));
        // This shape yields indexes 2 and 3, so the index here does not start at 1.
        assertEquals("2 tile-blue.png http://127.0.0.1:8765/pages/tech-support.html\n"
                + "3 tile-green.png http://127.0.0.1:8765/pages/privacy.html\n",
                panels(new ImagePanel.ImagePanelLoader(activity, FEEDS + "panels-rss.xml").loadInBackground()));
        // The file is written in ISO-8859-1 and declares it, so the é survives only if the
        // declared encoding is honoured. A panel with no link ends in an empty link, leaving a
        // trailing space before the newline.
        String latin = AppHost.feedFile("<?xml version='1.0' encoding='ISO-8859-1'?><panels><panel><image>caf\u00e9.png</image></panel></panels>",
                StandardCharsets.ISO_8859_1);
        assertEquals("1 caf\u00e9.png \n", panels(new ImagePanel.ImagePanelLoader(activity, "latin", latin).loadInBackground()));

        Bundle args = new Bundle();
        args.putString("panelLink", FEEDS + "panels.xml");
        host(new PanelsFragment(), args);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.panelsPager);
        // One page and one dot per panel, three of each.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.panelsDotContainer)).getChildCount());
        Localytics.calls.clear();
        // findViewById on the pager returns the first panel image it finds. Its click opens the
        // first panel's link in WebActivity and tags "Panel: 1".
        pager.findViewById(R.id.panelsImage).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/pages/banner-target.html", opened.getStringExtra("link"));
        assertEquals("[tagEvent: Panel: 1]", Localytics.calls.toString());
    }

    /**
     * Collects the text under each foreground-colour span. A plain, unspanned text yields an empty
     * list.
     */
    private static List<String> highlighted(CharSequence text) {
        List<String> parts = new ArrayList<>();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
                parts.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            }
        }
        return parts;
    }

    @Test
    public void theTickerHighlightsTheWinnerOfAFinalGame() throws Exception {
        Bundle args = new Bundle();
        args.putString("tickerFeed", FEEDS + "ticker.xml");
        TickerFragment ticker = host(new TickerFragment(), args);
        TextView title = (TextView) activity.findViewById(R.id.tickerTitle);
        TextView line = (TextView) activity.findViewById(R.id.tickerTicker);

        assertEquals("NFL", title.getText().toString());
        // In a final game the winner's score and the status are coloured. Here NE 24 beats NYJ 17
        // and sits next to "Final", so a single span covers both.
        assertEquals("NYJ 17 NE 24 Final", line.getText().toString());
        assertEquals("[NE 24 Final]", highlighted(line.getText()).toString());

        // Each finished scroll moves to the next entry; the ticker ignores the null argument here.
        ticker.onScrollFinished(null);
        assertEquals("CBK", title.getText().toString());
        assertEquals("BC 70 Syracuse 65 Final", line.getText().toString());
        // BC 70 beats Syracuse 65 but is listed first, so its score and "Final" are separate
        // spans.
        assertEquals("[BC 70, Final]", highlighted(line.getText()).toString());

        ticker.onScrollFinished(null);
        // A game not yet played has no winner, so nothing is coloured.
        assertEquals("NYY at BOS 7:10 PM 3/5", line.getText().toString());
        assertTrue(highlighted(line.getText()).isEmpty());

        // An entry whose game state has no date keeps the rest.
        String undated = AppHost.feedFile("<t><ticker-entries sport='NFL'><gamestate status='Final'/></ticker-entries></t>", StandardCharsets.UTF_8);
        assertEquals("Final", new TickerItem.TickerItemLoader(activity, undated).loadInBackground().get(0).getStatus());
    }

    @Test
    public void nowPlayingShowsATrackHandedToItWithTheDefaultArt() throws Exception {
        // An empty Bundle is enough, because the track is handed in later through setNowPlaying.
        NowPlayingFragment nowPlaying = host(new NowPlayingFragment(), new Bundle());
        View panel = nowPlaying.getView();
        // The panel stays invisible until a track arrives.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        nowPlaying.setNowPlaying("Band", "Song", 0);
        // The 3000 ms pump gives the art load time to fail or finish before the panel and art are
        // checked.
        host.pump(3000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Song", ((TextView) activity.findViewById(R.id.nowPlayingSongNameLabel)).getText().toString());
        assertEquals("Band", ((TextView) activity.findViewById(R.id.nowPlayingArtistNameLabel)).getText().toString());
        ImageView art = (ImageView) activity.findViewById(R.id.nowPlayingAlbumImage);
        // getCreatedFromResId shows the drawable came from the default art resource, not a loaded
        // image.
        assertEquals(R.drawable.now_playing_default_album_art, shadowOf(art.getDrawable()).getCreatedFromResId());

        // Art whose larger and original links both fail ends on the default art.
        art.setImageDrawable(null);
        nowPlaying.onLoadFinished(null, "http://127.0.0.1:8765/images/none-100x100.png");
        host.pump(3000);
        assertEquals(R.drawable.now_playing_default_album_art, shadowOf(art.getDrawable()).getCreatedFromResId());
        // Art that arrives once the panel is hidden leaves it hidden.
        nowPlaying.hide();
        nowPlaying.onImageLoaded(null);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void libraryDialogsReportToTheListenersTheirOwnersSet() throws Exception {
        // Every listener call is appended in order, and the final assertion compares the whole
        // sequence.
        List<String> heard = new ArrayList<>();
        CustomDatePickerFragment date = new CustomDatePickerFragment();
        Bundle args = new Bundle();
        // No month is given, so the positive button reports month 0, as in "date 2014 0 5".
        args.putInt("year", 2014);
        args.putInt("day", 5);
        date.setArguments(args);
        date.setCustomDatePickerListener(new CustomDatePickerFragment.CustomDatePickerListener() {
            public void onDateSelected(CustomDatePickerFragment dialog, int year, int month, int day) { heard.add("date " + year + " " + month + " " + day); }
            public void onNegativeButtonClick(CustomDatePickerFragment dialog) { heard.add("date negative"); }
            public void onCancelled(CustomDatePickerFragment dialog) { heard.add("date cancelled"); }
        });
        press(date, DialogInterface.BUTTON_POSITIVE);

        // The list dialog is shown twice. The positive button reports the checked indexes ([1],
        // from {false, true}), and the negative button reaches the cancel listener.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ListDialogFragment list = ListDialogFragment.newInstance(0, new String[] {"a", "b"}, true);
            // The arguments from newInstance are changed in place before show, turning on
            // multi-choice and pre-checking the second item.
            list.getArguments().putBoolean("multiChoice", true);
            list.getArguments().putBooleanArray("checkedItems", new boolean[] {false, true});
            list.setListDialogFragmentMultiChoiceListener((dialog, items) -> heard.add("items " + items));
            list.setListDialogCancelListener(dialog -> heard.add("list cancelled"));
            press(list, button);
        }

        TextDialogFragment text = new TextDialogFragment();
        text.setArguments(new Bundle());
        // The configurator fills the field with "hello", and the positive button must return that
        // text to the listener.
        text.setTextDialogConfigurator((dialog, field) -> field.setText("hello"));
        text.setTextDialogFragmentListener(new TextDialogFragment.TextDialogFragmentListener() {
            public void onTextDialogComplete(TextDialogFragment fragment, String userInput) { heard.add("text " + userInput); }
            public void onTextDialogCancelled(TextDialogFragment fragment) { heard.add("text cancelled"); }
        });
        press(text, DialogInterface.BUTTON_POSITIVE);

        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(R.string.triton_loading);
        progress.setProgressDialogFragmentListener(dialog -> heard.add("progress cancelled"));
        // This dialog has no buttons to press, so cancel() on its dialog stands for the listener
        // backing out.
        progress.show(activity.getSupportFragmentManager(), "dialog");
        host.pump(300);
        progress.getDialog().cancel();
        host.pump(300);

        assertEquals("[date 2014 0 5, items [1], list cancelled, text hello, progress cancelled]", heard.toString());
    }

    /**
     * Shows the dialog, pumps so it is built, clicks the AppCompat button, then pumps again so the
     * listener runs before the next dialog reuses the "dialog" tag.
     */
    private void press(DialogFragment dialog, int button) throws Exception {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        host.pump(300);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
        host.pump(300);
    }

    /**
     * The search is scoped to mainContentContainer, so the list read is the hosted fragment's own.
     */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.mainContentContainer).findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(list, texts);
        return texts;
    }

    @Test
    public void blogFeedListsShowTheirItemsAndTheScheduleItsShows() throws Exception {
        Bundle args = new Bundle();
        args.putParcelable("navigationItem", new NavigationItem(1, 0, "Blog", "blog", NavigationItem.NavigationType.OPENBLOGPG,
                FEEDS + "news.xml", false, 5, 0));
        host(new BlogFeedFragment(), args);
        List<String> rows = rows();
        // The first text is an item's headline, and the second is its byline, which starts with
        // the author and a bar.
        assertEquals(4, rows.size());
        assertEquals("Patriots open camp with a new look on defense", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Pat Writer | "));

        args = new Bundle();
        args.putParcelable("navigationItem", new NavigationItem(1, 1, "Schedule", "schedule", NavigationItem.NavigationType.OPENSCHEDULEPG,
                FEEDS + "schedule-list.xml", false, 6, 0));
        host(new ScheduleFeedFragment(), args);
        // Each schedule row gives the show's name, then its topic and air time joined by a bar.
        assertEquals("[Morning Show, Camp opens | Monday 6 AM, Afternoon Drive, Trade deadline | Monday 2 PM]", rows().toString());
        assertFalse(rows().isEmpty());
    }
}
