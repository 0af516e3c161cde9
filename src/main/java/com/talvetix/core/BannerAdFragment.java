/*
 * Shows one banner ad and picks its source from the fragment arguments in onCreateView. "247" HTML
 * code or a "webLink" page go into a WebView, "AdMobUnitId" gets an AdView, and "PanelUrl" gets an
 * ImageView cycling through loaded panels. onActivityCreated starts the loader that matches the
 * chosen view. While the fragment is resumed, a Handler-driven runnable calls refresh every
 * _refreshMilliseconds, and each mode reloads in its own way. Visibility is set on the parent view
 * found by this fragment's container id; _hidden and _adMobViewReady decide whether show and the
 * load callbacks may reveal it.
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talvetix.activity.WebActivity;
import com.talvetix.datatype.ImagePanel;
import com.talvetix.loader.CompleteAsyncTaskLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.weei.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BannerAdFragment extends Fragment implements LoaderManager.LoaderCallbacks<HashMap<String, String>> {

	private static final String TAG = BannerAdFragment.class.getSimpleName();

	/**
	 * Told of WebView ad clicks just before their target is opened.
	 */
	public interface BannerAdClickListener {
		public void onBannerAdClick(String link);
	}

	private BannerAdClickListener _clickListener;

	/**
	 * While true, hide leaves the parent alone and onAdLoaded no longer reveals it; show resets
	 * it.
	 */
	private boolean _hidden = false;

	private WebView _webView;
	/**
	 * True for a "webLink" page rather than 247 HTML. It makes refresh reload the page instead of
	 * the loader, and enables the body-contents check.
	 */
	private boolean _isWebLink = false;

	private AdView _adMobView;
	private String _adMobUnitId;
	private boolean _adMobViewReady = false;

	private ImageView _panelAdImageView;
	/**
	 * -1 until the first rotation shows panel 0; clicks are ignored until then.
	 */
	private int _panelAdIndex = -1;
	private List<ImagePanel> _panelAds;

	private LoaderManager.LoaderCallbacks<List<ImagePanel>> _panelAdLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<ImagePanel>>() {

		@Override
		public Loader<List<ImagePanel>> onCreateLoader(int loaderId, Bundle args) {
			return new ImagePanel.ImagePanelLoader(getActivity(), "panelAds", getArguments().getString("PanelUrl"));
		}

		@Override
		public void onLoadFinished(Loader<List<ImagePanel>> loader, List<ImagePanel> panelAds) {
			// A null list hides the ad area. Any list starts a 30-second rotation whose first run
			// shows panel 0 at once.
			_panelAds = panelAds;
			if (panelAds != null) {
				// start to rotate ads
				_refreshMilliseconds = 30000;
				_handler.post(_refreshRunnable);
			} else {
				// hide advertising
				hide(false);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<ImagePanel>> loader) {
		}

	};

	private FrameLayout _adContainer;

	/**
	 * 0 turns periodic refresh off; any other value is the delay between refresh calls.
	 */
	private long _refreshMilliseconds = 0;
	private Handler _handler = new Handler();
	private Runnable _refreshRunnable = new Runnable() {

		@Override
		public void run() {

			// Dropping any queued copy first keeps a single chain running even when onResume and a
			// load callback both post the runnable.
			_handler.removeCallbacks(this);
			refresh();
			if (_refreshMilliseconds > 0) {
				_handler.postDelayed(this, _refreshMilliseconds);
			}

		}

	};


	/**
	 * Sets only the "247" argument, so instances made here use the WebView with HTML fetched by
	 * BannerAdLoader.
	 */
	public static BannerAdFragment newInstance(String live247Link) {
		
		BannerAdFragment fragment = new BannerAdFragment();

		Bundle args = new Bundle(1);
		args.putString("247", live247Link);

		fragment.setArguments(args);
		return fragment;
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate main view
		_adContainer = (FrameLayout)inflater.inflate(R.layout.fragment_banner_ad, container, false);

		Bundle args = getArguments();
		// The branches are tried in this order, so web modes win over AdMob, and AdMob over
		// panels, when several keys are present.
		if (args.containsKey("247") ||
				args.containsKey("webLink")) {

			// setup web view
			_webView = new WebView(getActivity());
			addAdToView(_webView);

			WebSettings webSettings = _webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			// Before KitKat the WebView database is given an explicit path, here the app's private
			// "databases" directory.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webSettings.setDatabasePath(getActivity().getDir("databases", 0).getPath());
			}

			_webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url != null) {

						if (!url.toLowerCase(Locale.US).startsWith("http")) {
							// it's not a web link - try to launch an Activity for this click
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
								// there is an Activity for the link, launch it
								if (_clickListener != null) {
									_clickListener.onBannerAdClick(url);
								}
								startActivity(intent);
							}
						} else {
							// launch the web view for this click
							if (_clickListener != null) {
								_clickListener.onBannerAdClick(url);
							}
							Intent intent = new Intent(getActivity(), WebActivity.class);
							intent.putExtra("link", url);
							startActivity(intent);
						}

					}

					return true;
				}


				@Override
				public void onPageFinished(WebView view, String url) {

					// show the web view now that the page has loaded
					_webView.setVisibility(View.VISIBLE);

					// The fragment is read as a query: for
					// "page#native_command=open_browser&url=U&external=1" the text after "#" gets
					// a "?" prefix, so getQueryParameter can read native_command, url and
					// external. external=1 sends U to an outside activity; any other value opens
					// it in WebActivity.
					if (url.contains("#native_command=")) {
						// handle a native command passed in the URL fragment
						Uri parsedUri = Uri.parse("?" + url.substring(url.indexOf("#native_command=") + 1));
						String nativeCommand = parsedUri.getQueryParameter("native_command");
						if ("open_browser".equals(nativeCommand)) {
							String clickUrl = parsedUri.getQueryParameter("url");
							if (!TextUtils.isEmpty(clickUrl)) {
								if ("1".equals(parsedUri.getQueryParameter("external"))) {
									// try to open a platform activity for the link
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
									if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
										// there is an Activity for the link, launch it
										startActivity(intent);
									}
								} else {
									// open our web view for in app clicks
									Intent intent = new Intent(getActivity(), WebActivity.class);
									intent.putExtra("link", clickUrl);
									startActivity(intent);
								}
							}
						}
					} else {
						// The body HTML comes back through AndroidInterface.checkContents, which
						// hides the banner when the body is empty.
						if (_isWebLink) {
							// check if any contents were loaded into the web view
							_webView.loadUrl("javascript:AndroidInterface.checkContents(document.getElementsByTagName('body')[0].innerHTML);");
						}
					}

				}

			});

			if (args.containsKey("webLink")) {
				_isWebLink = true;
				// add the java script interface for contents check

				_webView.addJavascriptInterface(new JavaScriptInterface(), "AndroidInterface");
				// The interface is added before this load so the page-finished callback can reach
				// it.
				_webView.loadUrl(args.getString("webLink"));
			}

			// keep web view invisible until the page has finished loading
			_webView.setVisibility(View.INVISIBLE);

		} else if (args.containsKey("AdMobUnitId")) {

			// Missing keys give 0, which loads one ad right away and never refreshes. A positive
			// interval instead leaves the first load to the refresh runnable posted in onResume.
			_refreshMilliseconds = args.getLong("AdModRefresh");
			_adMobUnitId = args.getString("AdMobUnitId");

			initializeAdMobView();
			addAdToView(_adMobView);

			if (_refreshMilliseconds == 0) {
				// this banner ad fragment will not refresh ads, load one now
				_adMobView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
			}

		} else if (args.containsKey("PanelUrl")) {

			_panelAdImageView = new ImageView(getActivity());
			_panelAdImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clicks before the list arrives or before the first rotation (index -1) do
					// nothing; the size check covers an index past the list end.
					if (_panelAds != null) {

						if (_panelAdIndex >= 0) {
							if (_panelAds.size() > _panelAdIndex) {
								String clickUrl = _panelAds.get(_panelAdIndex).getLinkUrl();
								if (!TextUtils.isEmpty(clickUrl)) {

									if (!clickUrl.toLowerCase(Locale.US).startsWith("http")) {
										// try to open a platform activity for the link
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
										if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
											// there is an Activity for the link, launch it
											startActivity(intent);
										}
									} else {
										// open our web view for in app clicks
										Intent intent = new Intent(getActivity(), WebActivity.class);
										intent.putExtra("link", clickUrl);
										startActivity(intent);
									}

								}
							}
						}

					}

				}

			});

			addAdToView(_panelAdImageView, true);

		}

		return _adContainer;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A 247 WebView and the panel view each need a loader; a webLink page was already loaded
		// in onCreateView, and an AdView loads through its own calls.
		if ((_webView != null) && !_isWebLink) {
			// start to load the HTML ad code
			getLoaderManager().initLoader(0, null, this);
		} else if (_panelAdImageView != null){
			// start to load ads
			getLoaderManager().initLoader(0, null, _panelAdLoaderCallbacks);
		}

	}


	@Override
	public void onResume() {
		super.onResume();

		if (_adMobView != null) {
			_adMobView.resume();
		}

		// For panels this stays 0 until their list loads, so the first rotation starts from
		// onLoadFinished and later ones from here after each resume.
		if (_refreshMilliseconds > 0) {
			_handler.post(_refreshRunnable);
		}

	}


	@Override
	public void onPause() {
		super.onPause();

		// Removing the runnable stops refreshes and panel rotation while paused.
		_handler.removeCallbacks(_refreshRunnable);

		if (_adMobView != null) {
			_adMobView.pause();
		}

	}


	@Override
	public void onDestroy() {

		super.onDestroy();
		if (_adMobView != null) {
			_adMobView.destroy();
		}

	}


	public void setBannerAdClickListener(BannerAdClickListener clickListener) {
		_clickListener = clickListener;
	}


	public void show() {

		_hidden = false;
		// An AdView is revealed only after a successful load; the other modes show at once.
		if ((_adMobView == null) || _adMobViewReady) {
			// show advertising
			View parentView = getActivity().findViewById(getId());
			if (parentView != null) {
				parentView.setVisibility(View.VISIBLE);
			}
		}

	}


	public void refresh() {

		if (_webView != null) {
			// refresh the ad view
			if (_isWebLink) {
				_webView.reload();
			} else {
				// restartLoader drops the old result and fetches the 247 HTML again, which
				// onLoadFinished puts into the WebView.
				getLoaderManager().restartLoader(0, null, this);
			}
		} else if (_adMobView != null) {
			// refresh the ad view
			_adMobView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
		} else if (_panelAdImageView != null) {
			if (_panelAds != null) {
				if (_panelAds.size() > 0) {
					// rotate ads
					int nextAdIndex = _panelAdIndex + 1;
					if (nextAdIndex >= _panelAds.size()) {
						nextAdIndex = 0;
					}
					if (nextAdIndex != _panelAdIndex) {
						// The host activity is cast to IAppFeatureProvider, whose image cache
						// loads the panel picture into the view.
						_panelAdIndex = nextAdIndex;
						((IAppFeatureProvider)getActivity()).getImageCacheManager().loadImage(_panelAds.get(nextAdIndex).getImageUrl(), _panelAdImageView);
					}
				}
			}
		}

	}


	private void addAdToView(View view) {
		addAdToView(view, true);
	}


	/**
	 * Sized by the banner_ad_web_width and banner_ad_web_height dimensions and centered in the
	 * container.
	 */
	private void addAdToView(View view, boolean clear) {

		Resources resources = getResources();
		int width = resources.getDimensionPixelSize(R.dimen.banner_ad_web_width);
		int height = resources.getDimensionPixelSize(R.dimen.banner_ad_web_height);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

		addAdToView(view, clear, params);
	}


	private void addAdToView(View view, boolean clear, FrameLayout.LayoutParams params) {

		if (clear) {
			// remove existing views before adding another
			_adContainer.removeAllViews();
		}
		_adContainer.addView(view, params);

	}


	/**
	 * Hides the parent container unless it is already marked hidden. Passing true also marks it,
	 * so onAdLoaded stops revealing it until show runs.
	 */
	private void hide(boolean setHidden) {

		if (!_hidden) {
			View parentView = getActivity().findViewById(getId());
			if (parentView != null) {
				parentView.setVisibility(View.GONE);
			}
		}

		if (setHidden) {
			_hidden = true;
		}

	}


	private void initializeAdMobView() {

		// create the ad view
		_adMobView = new AdView(getActivity());
		_adMobView.setAdUnitId(_adMobUnitId);
		_adMobView.setAdSize(AdSize.BANNER);

		_adMobView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// hide the ad view
				Log.d(TAG, "Failed to Receive AdMob ad: " + errorCode);
				// A failed load hides the container without marking it hidden, so a later
				// successful load can still show it.
				hide(false);
			}

			@Override
			public void onAdLoaded() {
				// show the ad view
				Log.d(TAG, "Receive AdMob ad.");
				_adMobViewReady = true;
				if (!_hidden) {
					show();
				}
			}
		});

	}


	private class JavaScriptInterface {

		@JavascriptInterface
		public void checkContents(final String html) {

			// WebView calls interface methods off the main thread, so the visibility change is
			// posted to the Handler.
			_handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if (TextUtils.isEmpty(html)) {
						hide(false);
					} else {
						show();
					}
					
				}
			});
			
		}

	}

	/**
	 * The map gets a "247" entry only when that argument is set; with no link it stays empty and
	 * onLoadFinished changes nothing.
	 */
	private static class BannerAdLoader extends CompleteAsyncTaskLoader<HashMap<String, String>> {

		private final String _live247Link;

		public BannerAdLoader(Context context, Bundle args) {
			super(context);

			_live247Link = args.getString("247");
		}

		@Override
		public HashMap<String, String> loadInBackground() {

			HashMap<String, String> map = new HashMap<String, String>(1);

			if (_live247Link != null) {
				// attempt to load the 247 HTML ad code
				String live247WebContents = StringLoader.loadString(_live247Link);
				map.put("247", live247WebContents);
			}

			return map;
		}

	}


	@Override
	public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args) {
		// Uses the fragment arguments, not the loader args, which initLoader and restartLoader
		// pass as null.
		return new BannerAdLoader(getActivity(), getArguments());
	}


	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data) {

		String live247WebContents = data.get("247");
		// The fetched HTML is wrapped in a page whose style zeroes every margin and padding, and
		// loaded with a null base URL.
		if (live247WebContents != null) {
			_webView.loadDataWithBaseURL(null, "<html><head><style>* {margin:0;padding:0;}</style></head><body>" + live247WebContents + "</body></html>", "text/html", "UTF-8", null);
		}

	}


	@Override
	public void onLoaderReset(Loader<HashMap<String, String>> loader) {
	}

}
