/*
 * Shows a contact screen whose buttons open support links, the dialer, SMS, email, an app-sharing
 * menu and a Nielsen opt-out page, and it tags most taps through the host activity's analytics
 * methods. The host must implement IAppFeatureProvider; onAttach casts it and builds the Nielsen
 * AppSdk from generateNielsenAppInfo. Every lifecycle callback is forwarded to a
 * FacebookLifecycleHelper, which sharing through Facebook relies on. Sharing runs from onClick to
 * a list dialog, and onListItemSelected then picks Facebook, Twitter or email. The opt-out path
 * starts WebActivity for a result, and onActivityResult hands the returned string back to the SDK.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.talvetix.activity.WebActivity;
import com.talvetix.core.FacebookLifecycleHelper;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener, ListDialogFragment.ListDialogFragmentListener {

	private static final String TAG = ContactFragment.class.getSimpleName();
	
	private IAppFeatureProvider _provider;
	private AppSdk _nielsen;
	
	private FacebookLifecycleHelper _facebookHelper;
	/**
	 * Set only when a Facebook share dialog is presented; until then onActivityResult passes null
	 * to the helper.
	 */
	private FacebookDialog.Callback _facebookCallback;
	
	// Required empty constructor
	public ContactFragment() { }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The cast throws ClassCastException when the host doesn't implement the interface; it
			// is rethrown with a message naming the activity.
			_provider = (IAppFeatureProvider) activity;
		} catch(ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		
		// Built on every attach from the JSON string of generateNielsenAppInfo, which is null if
		// the package lookup or a JSON put failed.
		_nielsen = new AppSdk(activity, generateNielsenAppInfo(activity));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This status callback only logs state changes; share retries are driven by the separate
		// callback passed in doShareByFacebook.
		_facebookHelper = new FacebookLifecycleHelper(getActivity(), new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				Log.d(TAG, "Session status callback: " + state.name());
			}
		});
		_facebookHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact, container, false);
		
		Button techSupport = (Button) v.findViewById(R.id.contactTechSupportButton);
		techSupport.setOnClickListener(this);
		
		Button phone = (Button) v.findViewById(R.id.contactPhoneButton);
		// The format wraps the configured phone number, so the button shows the same number
		// doPhone dials.
		phone.setText(getString(R.string.contact_phone_format, getString(R.string.settings_contact_phone)));
		phone.setOnClickListener(this);
		
		Button text = (Button) v.findViewById(R.id.contactTextButton);
		// Likewise the text button shows the number doText addresses.
		text.setText(getString(R.string.contact_text_format, getString(R.string.settings_contact_text)));
		text.setOnClickListener(this);
		
		v.findViewById(R.id.contactPrivacyPolicy).setOnClickListener(this);
		v.findViewById(R.id.contactTerms).setOnClickListener(this);
		v.findViewById(R.id.contactNielsen).setOnClickListener(this);
		v.findViewById(R.id.contactQuavaRenEmail).setOnClickListener(this);
		v.findViewById(R.id.contactQuavaRenWebsite).setOnClickListener(this);
		v.findViewById(R.id.contactShareApp).setOnClickListener(this);
	
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The helper receives every lifecycle event of this fragment, including the saved state in
		// onSaveInstanceState.
		_facebookHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		_facebookHelper.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		_facebookHelper.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_facebookHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
		
		// Facebook results are passed on before the request code is checked, so share dialog
		// outcomes reach _facebookCallback whatever code they carry.
		_facebookHelper.onActivityResult(requestCode, resultCode, data, _facebookCallback);
		
		// 7373 is the request code that showNielsenOptOut starts WebActivity with; the result is
		// used only when the activity returned RESULT_OK with data.
		if(requestCode == 7373
				&& resultCode == Activity.RESULT_OK) {
			if(data != null) {
				// The extra name matches the returnValueKey given to WebActivity; the value
				// reaches userOptOut only when it is non-null and starts with "nielsenappsdk".
				if(data.hasExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT")
						&& _nielsen != null) {
					String optOutData = data.getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");
					
					Log.d(TAG, "Got Nielsen opt out result: " + optOutData);
					
					if(optOutData != null
							&& optOutData.startsWith("nielsenappsdk")) {
						_nielsen.userOptOut(optOutData);
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_facebookHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		
		// Taps on tech support, phone, text, share, privacy and terms are tagged with a pair of
		// analytics string ids before acting; taps on website, email and Nielsen are not.
		switch(v.getId()) {
			case R.id.contactTechSupportButton:
				_provider.tagEvent(R.string.localytics_contact_tech_support, R.string.quantcast_contact_tech_support);
				doLink(getString(R.string.settings_contact_tech_support));
				break;
			case R.id.contactPhoneButton:
				_provider.tagEvent(R.string.localytics_contact_phone, R.string.quantcast_contact_phone);
				doPhone();
				break;
			case R.id.contactTextButton:
				_provider.tagEvent(R.string.localytics_contact_text, R.string.quantcast_contact_text);
				doText();
				break;
			case R.id.contactShareApp:
				_provider.tagEvent(R.string.localytics_contact_share_app, R.string.quantcast_contact_share_app);
				doShareApp();
				break;
			case R.id.contactQuavaRenWebsite:
				doLink("http://" + ((TextView) v).getText().toString());
				break;
			case R.id.contactQuavaRenEmail:
				// The shown text is used directly as the mailto address.
				doEmail(((TextView) v).getText().toString());
				break;
			case R.id.contactNielsen:
				showNielsenOptOut();
				break;
			case R.id.contactPrivacyPolicy:
				_provider.tagEvent(R.string.localytics_contact_privacy_policy, R.string.quantcast_contact_privacy_policy);
				doLink(getString(R.string.settings_contact_privacy_policy));
				break;
			case R.id.contactTerms:
				_provider.tagEvent(R.string.localytics_contact_terms, R.string.quantcast_contact_terms);
				doLink(getString(R.string.settings_contact_terms));
				break;
		}
	}

	@Override
	public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
		// The dialog is dismissed first, whichever item was picked.
		dialogFragment.dismiss();

		// Positions follow the order of the share_options array shown by doShareApp: 0 is
		// Facebook, 1 is Twitter, 2 is email; any other index does nothing.
		switch(which) {
			case 0:
				doShareByFacebook();
				break;
			case 1:
				doShareByTwitter();
				break;
			case 2:
				doShareByEmail();
				break;
		}
	}
	
	/*
	 * Perform methods based on user input
	 */
	
	private void doPhone() {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, 
				Uri.parse("tel:" + getString(R.string.settings_contact_phone)));
		
    	// resolveActivity returns null when no app handles the intent, and starting such an intent
    	// would throw, so devices without a dialer get a toast instead.
    	if(callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
    		startActivity(callIntent);
    	} else {
    		Toast.makeText(getActivity(), R.string.contact_phone_unavailable, Toast.LENGTH_LONG).show();
    	}
	}
	
	private void doText() {
		// ACTION_SENDTO with smsto: opens a messaging app addressed to the configured number, with
		// the same no-handler toast fallback as doPhone.
		Intent textIntent = new Intent(Intent.ACTION_SENDTO, 
				Uri.parse("smsto:" + getString(R.string.settings_contact_text)));
		
		if(textIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(textIntent);
		} else {
			Toast.makeText(getActivity(), R.string.contact_text_not_available, Toast.LENGTH_LONG).show();
		}
	}
	
	private void doEmail(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		// A chooser lets the user pick the mail app each time.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.share_choose_email)));
	}
	
    private void doLink(String link) {
    	// Links open in the app's own WebActivity with its title hidden, rather than in a browser.
    	Intent linkIntent = new Intent(getActivity(), WebActivity.class);
    	linkIntent.putExtra("link", link);
    	linkIntent.putExtra("hideTitle", true);
    	startActivity(linkIntent);
    }

	/*
	 * Share App via Facebook, Twitter or email
	 */

	private void doShareApp() {
		// The third argument is passed straight to newInstance; selections come back through
		// onListItemSelected because this fragment registers itself as the listener.
		ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.share_dialog_title,
				getResources().getStringArray(R.array.share_options), true);
		fragment.setListDialogFragmentListener(this);
		// Shown through the child manager so the dialog belongs to this fragment.
		fragment.show(getChildFragmentManager(), "list");
	}
	
	private void doShareByFacebook() {
		Session session = Session.getActiveSession();
		
		// There are three routes: the native share dialog when it can be presented, a web feed
		// dialog when the session is already open, and otherwise opening the session and calling
		// this method again.
		if(session != null) {
			if(FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
					.setLink(getString(R.string.share_store_link_format, getActivity().getPackageName()))
					.setName(getString(R.string.share_app_facebook_format, getString(R.string.app_name)))
					.setCaption("")
					.setPicture("http://www.appmaker.example/")
					.setFragment(this)
					.build();
				
				// Kept in a field so onActivityResult can hand it to the helper when the share
				// dialog returns.
				_facebookCallback = new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error,
							Bundle data) {
						Log.e(TAG, "Error from Facebook Share Dialog: " + error.getMessage(), error);
					}
					
					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.d(TAG, "Facebook Share Dialog Completed");
					}
				};
	
				// The pending call returned by present() is handed to the helper to track.
				_facebookHelper.trackPendingDialogCall(shareDialog.present());
			} else {
				if(session.isOpened()) {
					Log.w(TAG, "Cannot present Facebook Dialog");
					
	            	// The bundle carries the same link, name, caption and picture values as the
	            	// native dialog, so both paths share the same content.
	            	Bundle params = new Bundle(4);
	            	params.putString("link", getString(R.string.share_store_link_format, getActivity().getPackageName()));
	            	params.putString("name", getString(R.string.share_app_facebook_format, getString(R.string.app_name)));
			        params.putString("caption", "");
			        params.putString("picture", "http://www.appmaker.example/");
	            	
	            	WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(), session, params)
	            		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if(error == null) {
									Log.d(TAG, "Facebook Feed Dialog Completed");
								} else {
									Log.e(TAG, "Error from Facebook Feed Dialog: " + error.getMessage(), error);
								}
							}
	            		})
	            		.build();
	            	feedDialog.show();
				} else {
					if(session.isClosed()) {
						// A closed session is replaced with a new one from the helper before
						// openForRead.
						session = _facebookHelper.startNewSession();
					}
					
					// Open for reading, then retry the share once opened
	            	session.openForRead(new Session.OpenRequest(this)
	            			.setCallback(new Session.StatusCallback() {
								@Override
								public void call(Session session, SessionState state, Exception exception) {
									// On reentry session.isOpened() is true, so if the native
									// dialog is still unavailable the feed dialog branch runs;
									// failures are only logged.
									if(state.isOpened()) {
										doShareByFacebook();
									} else if(exception != null) {
										Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
									}
								}
							}));
				}
			}
		}
	}
	
	private void doShareByTwitter() {
		// The store link is built from this app's package name, then put into the tweet along with
		// the app name.
		String storeLink = getString(R.string.share_store_link_format, getActivity().getPackageName());
		String tweet = getString(R.string.share_app_twitter_format, getString(R.string.app_name), storeLink);
		
		// Posting the tweet is left to the host activity.
		IAppFeatureProvider provider = (IAppFeatureProvider) getActivity();
		provider.shareTweet(tweet);
	}
	
	private void doShareByEmail() {
		String subject = getString(R.string.share_item_email_subject);
		String storeLink = getString(R.string.share_store_link_format, getActivity().getPackageName());
		String content = getString(R.string.share_app_email_format, getString(R.string.app_name), storeLink);
		
    	// ACTION_SEND with type text/html; Html.fromHtml turns the formatted content into styled
    	// text for the body.
    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
    	emailIntent.setType("text/html");
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
    	startActivity(Intent.createChooser(emailIntent, getString(R.string.share_choose_email)));
	}
	
	/*
	 * Nielsen
	 */

	private void showNielsenOptOut() {
		if(_nielsen != null) {
			String url = _nielsen.userOptOutURLString();
			
			// A null or empty opt-out URL from the SDK shows an alert instead of the web page.
			if(TextUtils.isEmpty(url)) {
				AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.nielsen_unavailable, false);
				alert.show(getChildFragmentManager(), "alert");
			} else {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("link", url);
				intent.putExtra("hideTitle", true);
				intent.putExtra("captureUrl", "nielsen");
				// This is the same extra name that onActivityResult looks for.
				intent.putExtra("returnValueKey", "com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");
				
				// Zoom without on-screen controls, overview mode, a wide viewport and
				// single-column layout are packed into the intent by attachToIntent.
				new WebActivity.WebSettingsBundleBuilder()
					.builtInZoomControls(true)
					.displayZoomControls(false)
					.loadWithOverviewMode(true)
					.useWideViewPort(true)
					.layoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
					.attachToIntent(intent);
				
				// Started for a result so the opt-out value comes back with request code 7373.
				startActivityForResult(intent, 7373);
			}
		}
	}
	
	/**
	 * Builds the Nielsen app info JSON. The production flag picks both the app id resource and the
	 * sfcode: true gives settings_nielsen_app_id_prod and "drm", false gives the test id and
	 * "cert". The version is the package's versionName. If the package lookup or a JSON put
	 * throws, null is returned.
	 */
	public static String generateNielsenAppInfo(Context context) {
		String appInfo = null;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			
			boolean prod = context.getResources().getBoolean(R.bool.settings_nielsen_is_production);
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("appName", context.getString(R.string.app_name));
			jsonObj.put("appId", context.getString(prod ? R.string.settings_nielsen_app_id_prod : R.string.settings_nielsen_app_id_test));
			jsonObj.put("appVersion", packageInfo.versionName);
			jsonObj.put("sfcode", (prod ? "drm" : "cert"));
			
			appInfo = jsonObj.toString();
		} catch (PackageManager.NameNotFoundException e) {
		} catch(JSONException je) {
		}

		
		return appInfo;
	}
}
