package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nielsen.app.sdk.AppSdk;
import com.talvetix.activity.WebActivity;
import com.talvetix.stubs.TwitterStandIn;
import com.talvetix.util.StringLoader;
import com.talvetix.view.TwitterShareActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactAndSharingTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    /**
     * Returns true when the page's client takes the address itself instead of letting the web view
     * load it.
     */
    private static boolean follow(Activity activity, int webViewId, String url) {
        WebView web = (WebView) activity.findViewById(webViewId);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void webActivityReturnsTheAddressThatStartsWithTheCaptureUrl() {
        // The captureUrl value is a prefix to watch for, and returnValueKey names the result extra
        // that carries the captured address.
        Intent intent = new Intent(host.app, WebActivity.class).putExtra("link", "http://127.0.0.1:8765/pages/terms.html")
                .putExtra("captureUrl", "nielsen").putExtra("returnValueKey", "result");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:8765/pages/terms.html",
                shadowOf((WebView) web.findViewById(com.talvetix.webactivity.R.id.browserWeb)).getLastLoadedUrl());

        // An address without the prefix is left to the web view (false), and the activity stays
        // open.
        assertFalse(follow(web, com.talvetix.webactivity.R.id.browserWeb, "http://127.0.0.1:8765/pages/privacy.html"));
        assertFalse(web.isFinishing());
        assertTrue(follow(web, com.talvetix.webactivity.R.id.browserWeb, "nielsenappsdk://1"));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("nielsenappsdk://1", shadowOf(web).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void theNielsenOptOutGoesThroughItsPageToTheSdk() throws Exception {
        activity.findViewById(R.id.menuContact).performClick();
        host.pump(1000);
        AppSdk.calls.clear();
        activity.findViewById(R.id.contactNielsen).performClick();
        // Started for a result, so WebActivity's answer can be handed back to the activity later.
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppSdk.optOutUrl, page.getStringExtra("link"));

        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        WebView webView = (WebView) web.findViewById(com.talvetix.webactivity.R.id.browserWeb);
        assertTrue(webView.getSettings().getUseWideViewPort());
        // The opt-out address is the first link on the page the SDK names, just as a tap on it
        // would send it.
        String optOut = firstLink(StringLoader.loadString(AppSdk.optOutUrl));
        assertTrue(follow(web, com.talvetix.webactivity.R.id.browserWeb, optOut));

        // Passes WebActivity's result back as the system would; the activity must forward the
        // captured address to userOptOut.
        shadowOf(activity).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals("[userOptOut: nielsenappsdk://1]", AppSdk.calls.toString());
    }

    /**
     * Returns the first href value and fails, showing the whole page, if there is none. The &amp;
     * entity is undone because the href is HTML-escaped; "a?x=1&amp;y=2" becomes "a?x=1&y=2".
     */
    private static String firstLink(String html) {
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1).replace("&amp;", "&");
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aTweetIsSignedInPostedAndRefusedWhenEmptyOrTooLong() throws Exception {
        activity.shareTweet("Listening to the morning show");
        // host.open builds the started activity because its component belongs to this app's
        // package.
        TwitterShareActivity tweet = (TwitterShareActivity) host.open(shadowOf(activity).getNextStartedActivity(), activity);
        host.pump(1500);
        WebView login = (WebView) tweet.findViewById(com.talvetix.twittershare.R.id.twitterWeb);
        String authorize = shadowOf(login).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("http://127.0.0.1:8765/twitter/oauth/authorize"));
        // Following the authorize page's first link stands for the listener approving. After the
        // pump, the screen names the signed-in account.
        assertTrue(follow(tweet, com.talvetix.twittershare.R.id.twitterWeb, firstLink(StringLoader.loadString(authorize))));
        host.pump(1500);
        assertEquals("Posting as @listener",
                ((TextView) tweet.findViewById(com.talvetix.twittershare.R.id.userTwit)).getText().toString());

        TextView message = (TextView) tweet.findViewById(com.talvetix.twittershare.R.id.messageBody);
        View post = tweet.findViewById(com.talvetix.twittershare.R.id.butPost);
        // A lone space counts as an empty message and brings the message-required toast.
        message.setText(" ");
        post.performClick();
        assertEquals(tweet.getString(com.talvetix.twittershare.R.string.share_twitter_your_message), lastToast());
        // The new array holds 141 '\0' characters, each replaced by 'x', giving one character over
        // the 140 limit.
        message.setText(new String(new char[141]).replace('\0', 'x'));
        post.performClick();
        assertEquals("A tweet holds at most 140 characters.", lastToast());
        assertFalse(TwitterStandIn.statuses.contains("Listening to the morning show"));

        message.setText("Listening to the morning show");
        post.performClick();
        host.pump(1500);
        assertTrue(TwitterStandIn.statuses.contains("Listening to the morning show"));
        assertEquals(tweet.getString(com.talvetix.twittershare.R.string.share_twitter_sent), lastToast());
        assertTrue(tweet.isFinishing());
    }

    /**
     * shareItem shows a list dialog, and the item at position channel is clicked; the test uses 2
     * for email and 0 for Facebook.
     */
    private void share(int channel) throws Exception {
        activity.shareItem("Morning show", "http://127.0.0.1:8765/pages/episode1.html");
        host.pump(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, channel, channel);
        host.pump(500);
    }

    @Test
    public void sharingByEmailOpensTheChooserAndByFacebookReachesItsLogin() throws Exception {
        share(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual send intent under EXTRA_INTENT, so the subject and text are
        // read from the inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Shared from the WEEI app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://127.0.0.1:8765/pages/episode1.html"));

        share(0);
        // The Facebook entry does not post directly; it starts the SDK's login activity for a
        // result.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }
}
