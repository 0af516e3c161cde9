/*
 * onCreate reads the extras, applies any settings bundle written by WebSettingsBundleBuilder,
 * wires the clients and loads the link. The WebViewClient intercepts navigations to the capture
 * address and shows or hides the progress bar. The WebChromeClient swaps a full-screen custom view
 * in for the WebView and back, and hideCustomView undoes the swap. The bar's buttons act on the
 * same WebView.
 */
package com.talvetix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talvetix.webactivity.R;

/**
 * The in-app browser. It shows the String extra "link", without a title when "hideTitle" is true,
 * with a bar to close, go back, go forward and stop. When "captureUrl" and "returnValueKey" are
 * given, a navigation to an address that starts with captureUrl is not loaded: the activity
 * returns RESULT_OK with that address under returnValueKey and finishes.
 */
public class WebActivity extends Activity implements View.OnClickListener {

	/**
	 * The key that attachToIntent writes the settings bundle under and onCreate reads it from.
	 */
	private static final String EXTRA_WEB_SETTINGS = "webSettings";

	private WebView _webView;
	private ProgressBar _progress;
	private FrameLayout _customViewContainer;
	private View _customView;
	private WebChromeClient.CustomViewCallback _customViewCallback;
	private String _captureUrl;
	private String _returnValueKey;

	/**
	 * Collects WebView settings for the activity to apply, carried in the starting intent.
	 */
	public static class WebSettingsBundleBuilder {

		/**
		 * Holds only the settings that were called for; onCreate keeps the WebView's own value for
		 * every key left out.
		 */
		private final Bundle _settings = new Bundle();

		public WebSettingsBundleBuilder builtInZoomControls(boolean enabled) {
			_settings.putBoolean("builtInZoomControls", enabled);
			return this;
		}

		public WebSettingsBundleBuilder displayZoomControls(boolean enabled) {
			_settings.putBoolean("displayZoomControls", enabled);
			return this;
		}

		public WebSettingsBundleBuilder loadWithOverviewMode(boolean enabled) {
			_settings.putBoolean("loadWithOverviewMode", enabled);
			return this;
		}

		public WebSettingsBundleBuilder useWideViewPort(boolean enabled) {
			_settings.putBoolean("useWideViewPort", enabled);
			return this;
		}

		public WebSettingsBundleBuilder layoutAlgorithm(WebSettings.LayoutAlgorithm algorithm) {
			// Stored by name and turned back with valueOf in onCreate.
			_settings.putString("layoutAlgorithm", algorithm.name());
			return this;
		}

		public void attachToIntent(Intent intent) {
			intent.putExtra(EXTRA_WEB_SETTINGS, _settings);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The window feature has to be requested before setContentView, which is why this comes
		// first.
		if (intent.getBooleanExtra("hideTitle", false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_browser);

		_captureUrl = intent.getStringExtra("captureUrl");
		_returnValueKey = intent.getStringExtra("returnValueKey");
		_progress = (ProgressBar) findViewById(R.id.prgWeb);
		_customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		findViewById(R.id.butBrowserX).setOnClickListener(this);
		findViewById(R.id.butBrowserLeft).setOnClickListener(this);
		findViewById(R.id.butBrowserRight).setOnClickListener(this);
		findViewById(R.id.butBrowserStop).setOnClickListener(this);

		_webView = (WebView) findViewById(R.id.browserWeb);
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Each lookup defaults to the current setting, so an absent key leaves that setting
		// unchanged.
		Bundle extra = intent.getBundleExtra(EXTRA_WEB_SETTINGS);
		if (extra != null) {
			settings.setBuiltInZoomControls(extra.getBoolean("builtInZoomControls", settings.getBuiltInZoomControls()));
			settings.setDisplayZoomControls(extra.getBoolean("displayZoomControls", settings.getDisplayZoomControls()));
			settings.setLoadWithOverviewMode(extra.getBoolean("loadWithOverviewMode", settings.getLoadWithOverviewMode()));
			settings.setUseWideViewPort(extra.getBoolean("useWideViewPort", settings.getUseWideViewPort()));
			// The layout is changed only when the builder set it.
			if (extra.containsKey("layoutAlgorithm")) {
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(extra.getString("layoutAlgorithm")));
			}
		}

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Capture needs both extras and is a prefix match: a captureUrl of "cb" captures
				// "cb?code=7" and "cbx" alike.
				if (_captureUrl != null && _returnValueKey != null && url.startsWith(_captureUrl)) {
					setResult(RESULT_OK, new Intent().putExtra(_returnValueKey, url));
					finish();
					// Returning true keeps the WebView from loading the captured address.
					return true;
				}
				// Every other navigation loads in the WebView.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				_progress.setVisibility(View.GONE);
				// The page's title becomes the activity title once it has loaded.
				setTitle(view.getTitle());
			}
		});
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100.
				_progress.setProgress(newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Kept so that hideCustomView can remove the view and tell the WebView it is gone.
				_customView = view;
				_customViewCallback = callback;
				_customViewContainer.addView(view);
				_customViewContainer.setVisibility(View.VISIBLE);
				// The WebView is hidden while the custom view fills the container.
				_webView.setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});

		_webView.loadUrl(intent.getStringExtra("link"));
	}

	private void hideCustomView() {
		// Does nothing when no custom view is shown, so a repeated hide is harmless.
		if (_customView != null) {
			_customViewContainer.removeView(_customView);
			_customViewContainer.setVisibility(View.GONE);
			_webView.setVisibility(View.VISIBLE);
			// The callback is told after the WebView is visible again, and the view is forgotten
			// so the next hide returns early.
			_customViewCallback.onCustomViewHidden();
			_customView = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butBrowserX) {
			finish();
		} else if (id == R.id.butBrowserLeft) {
			// Back and forward act only when the history allows them.
			if (_webView.canGoBack()) _webView.goBack();
		} else if (id == R.id.butBrowserRight) {
			if (_webView.canGoForward()) _webView.goForward();
		} else if (id == R.id.butBrowserStop) {
			_webView.stopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes its own teardown.
		_webView.destroy();
		super.onDestroy();
	}
}
