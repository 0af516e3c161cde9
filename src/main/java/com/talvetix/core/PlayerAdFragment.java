/*
 * Shows an ad page from a given link in a web view inside an alert dialog with a single close
 * button. Any http or https link tapped in the page closes the dialog and opens that link in
 * WebActivity. When the dialog is dismissed, the listener is told whether another activity is
 * being launched. Create instances with newInstance so the link is in the arguments, and call
 * setListener before the dialog is dismissed.
 */
package com.talvetix.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.activity.WebActivity;
import com.talvetix.weei.R;

import java.util.Locale;

/**
 * Dialog fragment used to display a player ad.
 */
public class PlayerAdFragment extends DialogFragment {

	/**
	 * Called when a player ad is closed.
	 */
	public interface PlayerAdFragmentListener {
		/**
	     * Called when a player ad is closed.
	     */
		void onPlayerAdClosed(boolean isLaunchingOtherActivity);
	}
	
	/**
	 * Arguments key for ad link.
	 */
	private static final String ARGS_KEY_LINK = "link";
	
	/**
	 * Callback listener.
	 */
	private PlayerAdFragmentListener _listener;

	/**
	 * Set to true only in the link handler just before dismissal, so closing with the button or
	 * with back reports false.
	 */
	private boolean _isLaunchingOtherActivity;
	
	/**
	 * Get a new instance of PlayerAdFragment.
	 */
	public static PlayerAdFragment newInstance(String adLink) {
		PlayerAdFragment inst = new PlayerAdFragment();
		
		// Putting the link in the arguments bundle lets the fragment manager restore it when the
		// fragment is recreated.
		Bundle args = new Bundle(1);
		args.putString(ARGS_KEY_LINK, adLink);
		inst.setArguments(args);
		
		return inst;
	}
	
	/**
	 * Sets a callback listener.
	 */
	public void setListener(PlayerAdFragmentListener listener) {
		// The listener is held only in this field, so a recreated fragment reports nothing until
		// setListener is called again.
		_listener = listener;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_ad, null);
		
		final View progress = view.findViewById(R.id.playerAdProgress);
		// The spinner shows until the first page finishes, and each later page start shows it
		// again.
		progress.setVisibility(View.VISIBLE);
		
		WebView webView = (WebView)view.findViewById(R.id.playerAdWebView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isHandled = false;
				// Links that do not start with http return false, so the web view loads them
				// itself.
				if (url.toLowerCase(Locale.US).startsWith("http")) {
					Intent intent = new Intent(getActivity(), WebActivity.class)
						.putExtra("link", url);
					// This triggers onDismiss, which tells the listener the web activity is opening.
					_isLaunchingOtherActivity = true;
					dismiss();
					startActivity(intent);
					isHandled = true;
				}
				return isHandled;
			}
		});
		
		// Reads the link stored by newInstance; a fragment created without those arguments has
		// none to read here.
		webView.loadUrl(this.getArguments().getString(ARGS_KEY_LINK));
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setNegativeButton(R.string.player_ad_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();

		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (_listener != null)
			_listener.onPlayerAdClosed(_isLaunchingOtherActivity);
	}
}
