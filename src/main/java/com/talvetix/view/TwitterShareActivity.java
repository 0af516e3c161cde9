/*
 * onCreate builds the twitter4j client from the consumer extras and the optional address override.
 * It then either restores the saved access token and shows the account, or starts signIn. signIn
 * fetches a request token in the background and shows the authorize page. The WebViewClient
 * catches the callback address and passes its verifier to onAuthorized, which trades it for an
 * access token and saves it in preferences. post checks the message and sends it, or signs in
 * first; "switch user" clears the saved token and cookies and signs in again.
 */
package com.talvetix.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts a tweet. Started with the String extras "message" (the text to edit), "_consumerKey",
 * "_consumerSecret" and "callbackUrl". The user signs in with OAuth 1.0a in the web view; the token
 * is kept, so later tweets go out at once under the account shown, until the user switches.
 * The tweet service's address is the string resource that the activity's "twitterApiUrl"
 * meta-data names, or the service's own without one.
 */
public class TwitterShareActivity extends Activity implements View.OnClickListener {

	private static final String TAG = TwitterShareActivity.class.getSimpleName();
	/**
	 * Preferences file that holds "token", "secret" and "screenName".
	 */
	private static final String PREFERENCES = "twitterShare";
	/**
	 * Checked against the trimmed message.
	 */
	private static final int MAX_LENGTH = 140;

	private Twitter _twitter;
	/**
	 * Kept between signIn and onAuthorized, which needs it to exchange the verifier.
	 */
	private RequestToken _requestToken;
	private String _callbackUrl;
	/**
	 * Taken from the built configuration, so it is the override when one is set and the library's
	 * default otherwise.
	 */
	private String _authorizationUrl;
	private SharedPreferences _preferences;

	private EditText _messageBody;
	private TextView _userTwit;
	private View _progress;
	private View _webLayout;
	private WebView _web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_share);
		setTitle(R.string.share_twitter_title);

		_messageBody = (EditText) findViewById(R.id.messageBody);
		_userTwit = (TextView) findViewById(R.id.userTwit);
		_progress = findViewById(R.id.tweetProgress);
		_webLayout = findViewById(R.id.twitterWebLayout);
		_web = (WebView) findViewById(R.id.twitterWeb);
		findViewById(R.id.butPost).setOnClickListener(this);
		findViewById(R.id.butCancel).setOnClickListener(this);
		findViewById(R.id.switchUser).setOnClickListener(this);
		findViewById(R.id.twitterDone).setOnClickListener(this);
		_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match on the callback address; the verifier is read from its query, and
				// returning true keeps the WebView from loading the callback itself.
				if (url.startsWith(_callbackUrl)) {
					onAuthorized(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});

		// Only a fresh start fills in the message, so edits survive a recreation.
		if (savedInstanceState == null) {
			_messageBody.setText(getIntent().getStringExtra("message"));
		}
		_callbackUrl = getIntent().getStringExtra("callbackUrl");
		_preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		ConfigurationBuilder configuration = new ConfigurationBuilder()
				.setOAuthConsumerKey(getIntent().getStringExtra("_consumerKey"))
				.setOAuthConsumerSecret(getIntent().getStringExtra("_consumerSecret"));
		String apiUrl = null;
		try {
			// The meta-data value is a string resource id, which getString turns into the address.
			Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.containsKey("twitterApiUrl")) {
				apiUrl = getString(metaData.getInt("twitterApiUrl"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Activity not declared", e);
		}
		if (apiUrl != null) {
			// Paths are appended as they are, so an address "X/" gives "X/1.1/" and
			// "X/oauth/request_token".
			configuration.setRestBaseURL(apiUrl + "1.1/")
					.setOAuthRequestTokenURL(apiUrl + "oauth/request_token")
					.setOAuthAuthorizationURL(apiUrl + "oauth/authorize")
					.setOAuthAccessTokenURL(apiUrl + "oauth/access_token")
					.setOAuthAuthenticationURL(apiUrl + "oauth/authenticate");
		}
		Configuration built = configuration.build();
		_authorizationUrl = built.getOAuthAuthorizationURL();
		_twitter = new TwitterFactory(built).getInstance();

		// A saved token skips sign-in; its secret is read from the same preferences.
		String token = _preferences.getString("token", null);
		if (token == null) {
			signIn();
		} else {
			_twitter.setOAuthAccessToken(new AccessToken(token, _preferences.getString("secret", null)));
			// An empty name is shown when none was saved.
			showAccount(_preferences.getString("screenName", ""));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butPost) {
			post();
		} else if (id == R.id.butCancel || id == R.id.twitterDone) {
			finish();
		} else if (id == R.id.switchUser) {
			// Saved token, client token and WebView cookies are all cleared, so the authorize page
			// asks for an account again.
			_preferences.edit().clear().apply();
			_twitter.setOAuthAccessToken(null);
			CookieManager.getInstance().removeAllCookie();
			signIn();
		}
	}

	private boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as not connected.
		return info != null && info.isConnected();
	}

	private void showAccount(String screenName) {
		_webLayout.setVisibility(View.GONE);
		_userTwit.setText(getString(R.string.share_twitter_posting_as, screenName));
	}

	/** Gets a request token and shows the service's authorize page. */
	private void signIn() {
		// Without a connection a toast is shown and nothing starts.
		if (!isConnected()) {
			Toast.makeText(this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
			return;
		}
		setTitle(R.string.share_twitter_login_title);
		_progress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// The callback address is sent so the service redirects there after
					// authorization, where the WebViewClient catches it.
					return _twitter.getOAuthRequestToken(_callbackUrl);
				} catch (TwitterException e) {
					Log.e(TAG, "Unable to get a request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken requestToken) {
				_progress.setVisibility(View.GONE);
				// A failed request shows the same toast as having no connection.
				if (requestToken == null) {
					Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
				} else {
					_requestToken = requestToken;
					_webLayout.setVisibility(View.VISIBLE);
					// The token is URL-encoded into the authorize page's query.
					_web.loadUrl(_authorizationUrl + "?oauth_token=" + Uri.encode(requestToken.getToken()));
				}
			}
		}.execute();
	}

	/** Trades the verifier the callback brought for an access token, and keeps it. */
	private void onAuthorized(final String verifier) {
		// The web page is hidden while the verifier is exchanged.
		_webLayout.setVisibility(View.GONE);
		_progress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					// Uses the request token that signIn kept.
					return _twitter.getOAuthAccessToken(_requestToken, verifier);
				} catch (TwitterException e) {
					Log.e(TAG, "Unable to get an access token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				_progress.setVisibility(View.GONE);
				setTitle(R.string.share_twitter_title);
				if (accessToken == null) {
					Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
				} else {
					// Saved so that the next start skips sign-in and shows this account.
					_preferences.edit().putString("token", accessToken.getToken())
							.putString("secret", accessToken.getTokenSecret())
							.putString("screenName", accessToken.getScreenName()).apply();
					showAccount(accessToken.getScreenName());
				}
			}
		}.execute();
	}

	private void post() {
		// Trimmed before the checks, so a message of only spaces counts as empty and 141
		// characters after trimming is too long.
		final String message = _messageBody.getText().toString().trim();
		if (TextUtils.isEmpty(message)) {
			Toast.makeText(this, R.string.share_twitter_your_message, Toast.LENGTH_LONG).show();
		} else if (message.length() > MAX_LENGTH) {
			Toast.makeText(this, getString(R.string.share_twitter_too_long, MAX_LENGTH), Toast.LENGTH_LONG).show();
		} else if (!isConnected()) {
			Toast.makeText(this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
		} else if (_twitter.getAuthorization().isEnabled()) {
			_progress.setVisibility(View.VISIBLE);
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						_twitter.updateStatus(message);
						// Null signals success to onPostExecute.
						return null;
					} catch (TwitterException e) {
						Log.e(TAG, "Unable to post", e);
						// The service's error message is preferred, and the exception's message is
						// used when there is none; either is shown as a toast.
						return e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
					}
				}

				@Override
				protected void onPostExecute(String error) {
					_progress.setVisibility(View.GONE);
					if (error == null) {
						Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_LONG).show();
						// Finishes only on success; after a failure the text stays for another
						// try.
						finish();
					} else {
						Toast.makeText(TwitterShareActivity.this, error, Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		} else {
			signIn();
		}
	}
}
