/*
 * Shows one news item: the factory packs section styling and the item into fragment arguments, and
 * onCreateView reads them back to fill the header views and render the item's HTML description in
 * a WebView. Link taps inside that WebView are routed by the MIME type guessed from the URL's
 * extension: video to VideoPlayerActivity, audio to an external viewer, anything else to
 * WebActivity. The share menu action hands the item's title and link to the host activity.
 * _newsFeedItem is set in onCreateView and read by share, so sharing depends on the view having
 * been created.
 */
package com.talvetix.weei;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.activity.WebActivity;
import com.talvetix.datatype.NewsFeedItem;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class StoryFragment extends Fragment {

	/**
	 * Captures everything from "<iframe" up to the fixed 600x360 size attributes as group 1, so
	 * the replacement keeps that prefix and swaps only the size; [^\<]+ keeps a match inside a
	 * single tag.
	 */
	private static final Pattern IFRAME_SIZE_PATTERN = Pattern.compile("(\\<iframe[^\\<]+)width=\"600\" height=\"360\"");
	/**
	 * Abbreviated month, day, year and 12-hour time with AM/PM, in the US locale so month names
	 * stay English.
	 */
	public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);

	private NewsFeedItem _newsFeedItem;

	public static StoryFragment newInstance(String sectionName, int sectionColor, int sectionBar, NewsFeedItem newsFeedItem) {

		final StoryFragment sf = new StoryFragment();
		// Capacity 4 matches the four arguments put below.
		final Bundle args = new Bundle(4);

		args.putString("sectionName", sectionName);
		args.putInt("sectionColor", sectionColor);
		args.putInt("sectionBar", sectionBar);
		args.putParcelable("newsFeedItem", newsFeedItem);

		sf.setArguments(args);
		return sf;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_story, container, false);
		final Bundle args = getArguments();

		final TextView tv = (TextView) v.findViewById(R.id.storySectionName);
		tv.setText(args.getString("sectionName"));
		tv.setTextColor(args.getInt("sectionColor"));
		final ImageView iv = (ImageView) v.findViewById(R.id.storySectionLine);
		iv.setImageResource(args.getInt("sectionBar"));

		// Kept in a field so share() can read the title and link later.
		_newsFeedItem = args.getParcelable("newsFeedItem");

		((TextView) v.findViewById(R.id.storyTitle)).setText(_newsFeedItem.getTitle());

		((TextView) v.findViewById(R.id.storyAuthor)).setText(TextUtils.isEmpty(_newsFeedItem.getAuthor()) ? "" : _newsFeedItem.getAuthor());

		((TextView) v.findViewById(R.id.storyDate)).setText(_newsFeedItem.getDateString(DATE_OUTPUT_FORMAT));

		// With no source name the source line is collapsed to zero height instead of showing empty
		// text.
		if (TextUtils.isEmpty(_newsFeedItem.getSourceName()))
			((TextView) v.findViewById(R.id.storySource)).setHeight(0);
		else
			((TextView) v.findViewById(R.id.storySource)).setText(_newsFeedItem.getSourceName());
		
		final WebView wv = (WebView) v.findViewById(R.id.storyWebView);
		wv.getSettings().setJavaScriptEnabled(true);
		// On API 16 and up, pages from file URLs may not read other file URLs or other origins;
		// older versions skip this.
		restrictFileUrlAccess(wv);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final MimeTypeMap mime = MimeTypeMap.getSingleton();
				// A URL ending in ".mp4" maps to video/mp4, while a URL without a known extension
				// yields a null type and falls through to WebActivity.
				String ext = MimeTypeMap.getFileExtensionFromUrl(url);
				String type = mime.getMimeTypeFromExtension(ext);
				
				if (null != type) {

					if (type.startsWith("video/")) {
						// load a video in the VideoPlayerActivity
						Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
						intent.setData(Uri.parse(url)); 
						startActivity(intent);
						// Every branch returns true, so the WebView itself never navigates away
						// from the story.
						return true;
					}
					
					if (type.startsWith("audio/")) {
						// load audio in some other app?
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// normalizeMimeType lowercases the type and strips any parameters before
						// it is set on the intent.
						intent.setDataAndType(Uri.parse(url), normalizeMimeType(type));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// TODO Alert the user that there's no application for this media?
							Log.e(StoryFragment.class.getSimpleName(), "ActivityNotFoundException while trying to load " + url + " ("
									+ type + ")");
						}
						// The tap is consumed even when no app can play the audio; the failure is
						// only logged.
						return true;
					}
				}
				
				// otherwise load a web page
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("link", url);
				intent.putExtra("hideTitle", true);
				startActivity(intent);

				return true;
			}
		});
		wv.setWebChromeClient(new WebChromeClient());

		String htmlbody = _newsFeedItem.getDescription() == null ? "" : _newsFeedItem.getDescription();
		// Example: '<iframe src="x" width="600" height="360"' becomes '<iframe src="x" width="300"
		// height="180"'; iframes with other sizes are left unchanged.
		htmlbody = IFRAME_SIZE_PATTERN.matcher(htmlbody).replaceAll("$1width=\"300\" height=\"180\"");
		// The asset base URL lets the style's Avenir font load; %s wraps the description in a page
		// with link colours and a transparent body, matching the transparent WebView background
		// set next.
		wv.loadDataWithBaseURL("file:///android_asset/", String.format(Locale.US,
				"<html><head><style type=\"text/css\">A:link {color:#324f85} A:visited {color:#324f85} @font-face {font-family:Avenir;src:url(\"file:///android_asset/Avenir_med.ttf\")} body {background-color: transparent;font-family:Avenir;color:black;font-size:14px;line-height:22px;}</style></head><body>%s</body></html>", htmlbody), "text/html", "utf-8", null);
		wv.setBackgroundColor(Color.TRANSPARENT);

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		
		// isHardwareAccelerated exists only from API 11, hence the guard; the results are only
		// logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.d(StoryFragment.class.getSimpleName(), "Main View Hardware: " + (v.isHardwareAccelerated() ? "yes" : "no"));
			Log.d(StoryFragment.class.getSimpleName(), "Web View Hardware: " + (wv.isHardwareAccelerated() ? "yes" : "no"));
		}
			
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.share, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Only action_share is handled here; any other id returns whatever the superclass returns.
		switch (item.getItemId()) {
			case R.id.action_share:
				share();
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Casts the host activity, so a host that does not implement IAppFeatureProvider throws
	 * ClassCastException.
	 */
	private void share() {
		((IAppFeatureProvider)getActivity()).shareItem(_newsFeedItem.getTitle(), _newsFeedItem.getLink());
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void restrictFileUrlAccess(WebView wv) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowFileAccessFromFileURLs(false);
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static String normalizeMimeType(String type) {
		final String result;
		// From API 16 the platform normalizer is used; below that, the branch trims, lowercases
		// and cuts at ';' by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    result = Intent.normalizeMimeType(type);
		} else {
			if (type == null) {
				result = null;
				
			} else {
				// Example: " Audio/MPEG; charset=x " becomes "audio/mpeg; charset=x", then
				// "audio/mpeg" after the cut at ';'.
				type = type.trim().toLowerCase(Locale.US);
	
				final int semicolonIndex = type.indexOf(';');
				if (semicolonIndex != -1) {
					type = type.substring(0, semicolonIndex);
				}
				
				result = type;
				
			}
		}
		return result;
	}
}
