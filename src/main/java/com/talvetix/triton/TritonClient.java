/*
 * Client for a loyalty-membership web API, bound to one activity, one feature provider and one
 * preferences store. startSession fetches station info, and StationInfoHandler then calls back
 * into continueStartSession, which restores a saved member or decides whether to ask the user to
 * sign on. Sign-on runs either through email and password, or through a chain of asynchronous
 * steps: open the Facebook session, fetch the Graph user, look up a linked account, geocode a
 * postal code, then create the member. Every request goes through call or callPost, which prefix
 * the API base URL, signs it with an MD5 token and parses the XML reply with a TritonXmlHandler.
 * The parsed reply is routed to a TritonLoadHandler. The fields mTask, mMemberId, the login
 * fragment, the shared loading dialog and the preference keys MemberID, Email, Login Type, Total
 * Points and RemindMe form the state these steps share.
 */
package com.talvetix.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.talvetix.activity.WebActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.volley.XmlRequest;
import com.talvetix.weei.R;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TritonClient {

    static final String TAG = TritonClient.class.getName();

    /**
     * Element names collected from the GetStationInfo reply. getValue returns null for any name
     * missing from this list.
     */
    private static final String[] STATION_INFO_TAGS = { "siteName", "usePointsUrl",
        "PointsTitle", "LoginDomain", "AppProfileName" };

    private static final String[] RECOVER_CREDENTIALS_TAGS = { "messageText" };

    private static final String[] VERIFY_CREDENTIALS_TAGS = { "memberID", "TotalPoints" };

    private static final String[] LOOKUP_SOCIAL_TAGS = { "MemberID" };

    private static final String[] GET_MEMBER_INFO_TAGS = { "TotalPoints" };

    /**
     * Element names read from the CreateUpdateMember reply. Status must equal "SUCCESS" for the
     * member to be logged in.
     */
    private static final String[] CREATE_MEMBER_TAGS = {
        "Status", "MemberID", "Message", "StatusCode"
    };

    private static final String[] AUTHTOKEN_TAGS = {
        "Status", "Message", "StatusCode"
    };

    /**
     * Request body for creating a member, filled with twelve %s arguments in order: user name,
     * password, email, gender, zip, site id, time zone, default subscriptions, date of birth,
     * token, partner code and timestamp. callCreateUpdateMember passes the email as both the user
     * name and the email.
     */
    private static String CREATE_REGISTER_FORMAT =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" " +
        "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member " +
        "xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\"" +
        " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0</a:MemberID>" +
        "<a:UserName>%s</a:UserName>" +
        "<a:Password>%s</a:Password><a:Email>%s</a:Email><a:Gender>%s</a:Gender>" +
        "<a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:TimeZoneCode>%s</a:TimeZoneCode>" +
        "<a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML>" +
        "<a:NoEmail>false</a:NoEmail>" +
        "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions><a:DOB>%s</a:DOB></member>" +
        "<token>%s</token><partnerCode>%s</partnerCode><timestamp>%s</timestamp>" +
        "</CreateUpdateMember>";

    /**
     * Same body as the plain template plus a social provider id of 1 and a socialID slot after the
     * date of birth, giving thirteen %s arguments. Here the Facebook id goes into socialID.
     */
    private static String CREATE_REGISTER_FACEBOOK_FORMAT =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" " +
        "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member " +
        "xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" " +
        "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:MemberID>0</a:MemberID>" +
        "<a:UserName>%s</a:UserName>" +
        "<a:Password>%s</a:Password><a:Email>%s</a:Email><a:Gender>%s</a:Gender>" +
        "<a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID><a:TimeZoneCode>%s</a:TimeZoneCode>" +
        "<a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML>" +
        "<a:NoEmail>false</a:NoEmail>" +
        "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions><a:DOB>%s</a:DOB>" +
        "<a:socialProviderID>1</a:socialProviderID><a:socialID>%s</a:socialID></member>" +
        "<token>%s</token><partnerCode>%s</partnerCode><timestamp>%s</timestamp>" +
        "</CreateUpdateMember>";

    /**
     * The 36 symbols that random passwords draw from. They are filled once by the static block
     * below.
     */
    private static final char[] passwordChars = new char[36];

    private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email",
            "user_birthday", "user_location");

    /**
     * Supplies string resources, the fragment manager for dialogs and login screens, and the
     * context for the web activity. It is package-visible so StationInfoHandler can read error
     * strings.
     */
    FragmentActivity mActivity;

    /**
     * Receives session and login callbacks and supplies the Volley request queue that every
     * request is added to.
     */
    TritonFeatureProvider _provider;

    /**
     * A value of 0 turns off every login screen: the show methods then add nothing and never call
     * loginStarted.
     */
    private int _loginFragmentContainerId;

    /**
     * Non-null exactly while a login screen added by this client is attached. The show methods
     * refuse to add a second one, and closeLogin clears it.
     */
    private TritonLoginFragment _loginFragment;

    /**
     * The most recently created rewards screen, if it is still open. Login and logout push the
     * current user to it.
     */
    private TritonRewardsFragment _rewardsFragment;

    private String _displayEmail;

    private SharedPreferences mSharedPreferences;

    /**
     * One progress dialog reused by every request. Callers check isAdded before showing it,
     * because showing an already added fragment again would fail.
     */
    private ProgressDialogFragment mLoading;

    /**
     * Mirrors the stored "Login Type" flag. userLogout uses it to decide whether the Facebook
     * session must be closed too.
     */
    private boolean mIsFromFacebook;

    private Random mRandom;

    /**
     * mSiteName, mLoginDomain and mPointsTitle are written by StationInfoHandler once station info
     * arrives, and stay null until then.
     */
    String mSiteName;

    private String mSiteId;

    private String mPartnerName;

    String mLoginDomain;

    String mPointsTitle;

    /**
     * A null value means no member is logged in. isLoggedIn, redeemPoints and closeLogin all test
     * this field.
     */
    private String mMemberId;

    boolean _isFanClub;

    /**
     * Records which multi-step flow is waiting for a reply. StationInfoHandler only continues
     * start-up while this is START_SESSION.
     */
    Task mTask;

    static {
        // Digits 0-9 followed by lowercase letters a-z
        int ci;
        // Index 0 to 9 gives '0' to '9', and the second loop continues from 10, so index 10
        // becomes 'a' and index 35 becomes 'z'.
        for (ci = 0; ci < 10; ++ci) {
            passwordChars[ci] = (char) ('0' + ci);
        }
        for (; ci < 36; ++ci) {
            passwordChars[ci] = (char) ('a' + ci - 10);
        }
    }

    /**
     * @param loginFragmentContainerId the host layout's container that the login screens show in,
     *            over the app
     * @param sharedPreferences where the member is kept between sessions
     */
    public TritonClient(FragmentActivity activity, TritonFeatureProvider provider,
            int loginFragmentContainerId, SharedPreferences sharedPreferences, String siteId,
            String partnerName) {
        mActivity = activity;
        _provider = provider;
        _loginFragmentContainerId = loginFragmentContainerId;
        mSharedPreferences = sharedPreferences;
        mSiteId = siteId;
        mPartnerName = partnerName;
        // Created once and reused for the life of the client, so isAdded reflects whether any
        // request currently shows it.
        mLoading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        mLoading.setIndeterminate(true);
    }

    /**
     * Loads the station info, then reports through onSessionStarted whether sign-on is needed.
     */
    public void startSession() {
        // The task is set before the request goes out, so that StationInfoHandler sees
        // START_SESSION when the reply arrives.
        mTask = Task.START_SESSION;
        TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
        // Path segments are site id, partner name and a token hashed from the site id alone. call
        // prefixes the API base URL.
        String url = "GetStationInfo/" + mSiteId + "/" + mPartnerName + "/" + getToken(mSiteId);
        call(url, handler, new StationInfoHandler(this, handler));
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getDisplayEmail() {
        return _displayEmail;
    }

    public void showEmailLogin() {
        // The null check stops a second login screen from stacking over one that is already shown.
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = TritonLoginFragment.newLoginInstance();
            _loginFragment.setClient(this);
            mActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(_loginFragmentContainerId, _loginFragment, "triton login")
                .commit();
            // The provider is told only when a screen was actually added, which pairs with the
            // loginFinished call made in closeLogin.
            _provider.loginStarted();
        }
    }

    public void showWelcome() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = TritonLoginFragment.newWelcomeInstance();
            _loginFragment.setClient(this);
            mActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(_loginFragmentContainerId, _loginFragment, "triton login")
                .commit();
            _provider.loginStarted();
        }
    }

    /**
     * The new fragment is remembered so that a later login or logout can update its display.
     */
    public TritonRewardsFragment newRewardsFragment() {
        _rewardsFragment = new TritonRewardsFragment();
        _rewardsFragment.setClient(this);
        return _rewardsFragment;
    }

    private void showFacebookRegistration() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = TritonLoginFragment.newFacebookRegistrationInstance();
            _loginFragment.setClient(this);
            mActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(_loginFragmentContainerId, _loginFragment, "triton login")
                .commit();
            _provider.loginStarted();
        }
    }

    public void onRewardsFragmentClosed(TritonRewardsFragment rewardsFragment) {
        // The field is cleared only when the closing fragment is the current one, so an older
        // instance closing late does not detach a newer one.
        if (_rewardsFragment == rewardsFragment) {
            _rewardsFragment = null;
        }
    }

    /**
     * Called by StationInfoHandler after station info loads. A non-empty stored MemberID restores
     * the logged-in state and reports that no sign-on is needed. Otherwise sign-on is needed when
     * the stored RemindMe time lies before noon today.
     */
    final void continueStartSession() {
        String memberId = mSharedPreferences.getString("MemberID", "");
        if (memberId.length() > 0) {
            mMemberId = memberId;
            String email = mSharedPreferences.getString("Email", "");
            mIsFromFacebook = mSharedPreferences.getBoolean("Login Type", false);
            updateCurrentUserView(email, mIsFromFacebook);
            finishStartSession(false);
            return;
        }

        Calendar remindMe = new GregorianCalendar();
        // The default of 0 is the epoch, which is always before noon today, so a device that never
        // chose "remind later" is asked to sign on. remindLater(3) on day D stores noon of D+3. On
        // D+3 that equals noonToday, so the user is not asked; from D+4 on, before returns true
        // and the prompt comes back.
        remindMe.setTimeInMillis(mSharedPreferences.getLong("RemindMe", 0));
        finishStartSession(remindMe.before(noonToday()));
    }

    private void finishStartSession(boolean needsSignOn) {
        // The task is cleared before the provider is called, so later station-info replies do not
        // restart this flow.
        mTask = Task.NONE;
        _provider.onSessionStarted(needsSignOn);
    }

    private void updateCurrentUserView(String email, boolean isFacebook) {
        if (isFacebook) {
            // The suffix only affects what is displayed. The stored Email preference keeps the
            // bare address.
            email += " (Facebook)";
        }
        _displayEmail = email;
        if (_rewardsFragment != null) {
            _rewardsFragment.userLogIn(email);
        }
    }

    /**
     * The dialog is pre-filled from the login form's email field. On send, a valid address is
     * copied back into that field and a recovery request is made; an invalid one brings up an
     * alert instead. The button closes the dialog either way.
     */
    public void showRecoverPassword(final EditText emailField) {
        final EditText input = new EditText(mActivity);
        if (!TextUtils.isEmpty(emailField.getText())) {
            input.setText(emailField.getText().toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.triton_recover_password_title)
            .setMessage(R.string.triton_recover_password_message)
            .setView(input)
            .setPositiveButton(R.string.triton_send_button,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String email = input.getText().toString();
                    if (!validateEmail(email)) {
                        AlertDialogFragment
                            .newInstance(R.string.triton_invalid_email_title,
                                    R.string.triton_invalid_email_message,
                                    false)
                            .show(mActivity.getSupportFragmentManager(), "alert");
                    } else {
                        emailField.setText(email);
                        callRecoverCredentials(email);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        // Shown as a plain dialog: the support library refuses an anonymous DialogFragment.
        builder.show();
    }

    private void showFacebookSignUpDialog(String facebookId, String email, String gender,
            String zipCode, String birthday) {
        // When a login screen is already attached, it shows the prefilled sign-up dialog itself.
        // Otherwise the Facebook registration screen is opened.
        if (_loginFragment != null) {
            _loginFragment.showFacebookSignUpDialog(facebookId, email, gender, zipCode, birthday);
        } else {
            showFacebookRegistration();
        }
    }

    public void redeemPoints() {
        // A logged-out user goes straight to the unauthenticated page. A logged-in user first
        // fetches an auth token, and continueRedeemPoints runs whether or not that succeeds.
        if (mMemberId == null) {
            continueRedeemPoints(null, null);
        } else {
            callGetSFLoginAuthToken();
        }
    }

    private void continueRedeemPoints(String siteDomain, String authToken) {
        String url;
        int resourceId = _isFanClub
            ? R.string.triton_club_url
            : R.string.triton_redeem_url;
        if (siteDomain == null || siteDomain.length() <= 0
                || authToken == null || authToken.length() <= 0) {
            url = "http://" + mLoginDomain + mActivity.getString(resourceId);
        } else {
            url = mActivity.getString(R.string.triton_authtoken_format,
                    siteDomain, authToken,
                    Uri.encode("http://" + siteDomain + mActivity.getString(resourceId)));
        }
        // The page opens in WebActivity with its title hidden.
        Intent intent = new Intent(mActivity, WebActivity.class);
        intent.putExtra("link", url);
        intent.putExtra("hideTitle", true);
        mActivity.startActivity(intent);
    }

    /**
     * Stores noon of today plus the given number of days as the next time to ask for sign-on. With
     * days of 0, the user is not asked again today but is asked tomorrow.
     */
    public void remindLater(int days) {
        Calendar calendar = noonToday();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        mSharedPreferences
            .edit()
            .putLong("RemindMe", calendar.getTimeInMillis())
            .apply();
        mTask = Task.NONE;
        // closeLogin tells the provider the login flow ended, with the result false unless a
        // member was already set.
        closeLogin();
    }

    public void closeLogin() {
        if (_loginFragment != null) {
            mActivity.getSupportFragmentManager()
                .beginTransaction()
                .remove(_loginFragment)
                .commit();
            _loginFragment = null;
        }
        _provider.loginFinished(mMemberId != null);
    }

    /**
     * Shared end point of every successful login. It records the member, persists it, updates the
     * display and closes the login screen.
     */
    private void userLogin(String memberId, String email, String password, String totalPoints,
            boolean isFacebook) {
        int points = 0;
        try {
            // A missing or non-numeric total is logged and stored as 0. The Facebook and create
            // paths always pass "0".
            points = Integer.parseInt(totalPoints);
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException converting total points at login: " + totalPoints);
        }
        // The member id is set before closeLogin, so the provider's loginFinished receives true.
        mMemberId = memberId;
        mIsFromFacebook = isFacebook;
        mSharedPreferences
            .edit()
            .putString("MemberID", memberId)
            .putString("Email", email)
            .remove("Password")
            .putBoolean("Login Type", isFacebook)
            .putInt("Total Points", points)
            .apply();
        updateCurrentUserView(email, mIsFromFacebook);
        mTask = Task.NONE;
        closeLogin();
    }

    /**
     * Logs the member out locally: it clears the display, stores an empty MemberID and resets
     * RemindMe to 0, so the next startSession asks for sign-on again.
     */
    public void userLogout() {
        mMemberId = null;
        if (_rewardsFragment != null) {
            _rewardsFragment.userLogOut();
        }
        mSharedPreferences
            .edit()
            .putString("MemberID", "")
            .putLong("RemindMe", 0)
            .apply();
        if (mIsFromFacebook) {
            mIsFromFacebook = false;
            Session session = Session.getActiveSession();
            if (session != null) {
                String appId = session.getApplicationId();
                // The cleared session is replaced with a fresh, unopened one that keeps the same
                // application id, so facebookStartLogin can open it again later.
                session.closeAndClearTokenInformation();
                Session.setActiveSession(new Session.Builder(mActivity)
                        .setApplicationId(appId).build());
            }
        }
    }

    public boolean isLoggedIn() {
        return (mMemberId != null);
    }

    /**
     * Handles three cases. An open session with all requested permissions continues at once. An
     * open session missing some permissions asks for them and continues when the token is updated.
     * A session that is not open is opened for reading, being rebuilt first if it is closed. With
     * no active session nothing happens, and failures are only logged.
     */
    public void facebookStartLogin() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {
                // Every permission in FACEBOOK_PERMISSIONS must already be granted. Extra granted
                // permissions do not matter.
                if (isSubsetOf(FACEBOOK_PERMISSIONS, session.getPermissions())) {
                    facebookContinueLogin();
                } else {
                    Log.d(TAG, "Facebook session did not have requested permissions, "
                            + "requesting now...");
                    session.requestNewReadPermissions(
                            new Session.NewPermissionsRequest(mActivity, FACEBOOK_PERMISSIONS)
                            .setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (state == SessionState.OPENED_TOKEN_UPDATED) {
                                facebookContinueLogin();
                            } else if (exception != null) {
                                Log.e(TAG,
                                        "Error while authorizing with Facebook: "
                                        + exception.getMessage(),
                                        exception);
                            }
                        }
                    }));
                }
            } else {
                if (session.isClosed()) {
                    // The closed session is replaced by a new one with the same application id
                    // before it is opened.
                    session = new Session.Builder(mActivity)
                    .setApplicationId(session.getApplicationId())
                    .build();
                    Session.setActiveSession(session);
                }
                session.openForRead(new Session.OpenRequest(mActivity)
                        .setPermissions(FACEBOOK_PERMISSIONS)
                        .setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {
                            facebookContinueLogin();
                        } else if (exception != null) {
                            Log.e(TAG,
                                    "Error while opening Facebook session: "
                                    + exception.getMessage(),
                                    exception);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Fetches the current Graph user and passes it to the account lookup. The loading dialog shown
     * here stays up into callLookUpSocialAccount, which dismisses it on its own paths.
     */
    private void facebookContinueLogin() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!mLoading.isAdded()) {
                mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
            }
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    FacebookRequestError error = response.getError();
                    // A missing user is treated as a failure even when the response carries no
                    // error object. That is why the log falls back to a fixed text.
                    if (user == null || error != null) {
                        Log.e(TAG,
                                "Error getting user data from Facebook: "
                                + (error != null ? error.getErrorMessage() : "no error message"));
                        mLoading.dismiss();
                        AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
                            .show(mActivity.getSupportFragmentManager(), "alert");
                    } else {
                        callLookUpSocialAccount(user);
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Geocodes the Facebook location name to coordinates, then reverse geocodes those
     * coordinates to find a postal code before continuing registration.
     */
    private void facebookZipcode(final GraphUser facebookData) {
        // Only the location's "name" property is geocoded. A user without a location, or with an
        // empty name, registers with no postal code.
        String location = facebookData.getLocation() != null
            ? (String)facebookData.getLocation().getProperty("name")
            : null;
        if (TextUtils.isEmpty(location)) {
            facebookRegistration(facebookData, null);
        } else {
            if (!mLoading.isAdded()) {
                mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
            }
            String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
                + Uri.encode(location) + "&sensor=false";
            JsonObjectRequest request = new JsonObjectRequest(url, null,
                    new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    String latlng = "";
                    try {
                        if ("OK".equals(json.getString("status"))) {
                            JSONArray resultsArray = json.getJSONArray("results");
                            // Only the first geocoding result is used. A status other than "OK"
                            // leaves latlng empty.
                            JSONObject location = resultsArray.getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location");
                            latlng = location.getString("lat") + "," + location.getString("lng");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error getting results > 0 > geometry > location from map data.");
                    }
                    // An empty latlng means the address could not be resolved or the reply lacked
                    // the expected fields. Registration then proceeds without a zip, which makes
                    // facebookRegistration ask the user.
                    if (latlng.length() == 0) {
                        facebookRegistration(facebookData, null);
                    } else {
                        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                            + latlng + "&sensor=false";
                        JsonObjectRequest request = new JsonObjectRequest(url, null,
                                new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                String zipCode = null;
                                try {
                                    if ("OK".equals(json.getString("status"))) {
                                        JSONArray resultsArray = json.getJSONArray("results");
                                        JSONArray addressComponents = resultsArray.getJSONObject(0)
                                            .getJSONArray("address_components");
                                        // Both loops stop as soon as a zip is set, so the first
                                        // component typed postal_code in the first result wins,
                                        // and its short_name is used.
                                        for (int i = 0; i < addressComponents.length()
                                                && zipCode == null; ++i) {
                                            JSONObject addressComponent =
                                                    addressComponents.getJSONObject(i);
                                            JSONArray types = addressComponent.getJSONArray("types");
                                            for (int j = 0; j < types.length() && zipCode == null;
                                                    ++j) {
                                                if ("postal_code".equals(types.getString(j))) {
                                                    zipCode = addressComponent.getString("short_name");
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG,
                                            "Error getting results > 0 > address_components with "
                                            + "type postal_code from map data.");
                                }
                                facebookRegistration(facebookData, zipCode);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG,
                                        "Network error geocoding lat lng zip: " + error.getMessage());
                                facebookRegistration(facebookData, null);
                            }
                        });
                        // Both geocoding requests carry the same tag as the API requests sent by
                        // call, so cancelling by this client's tag stops them all.
                        request.setTag(TritonClient.this);
                        _provider.getRequestQueue().add(request);
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mLoading.dismiss();
                    Log.e(TAG, "Network error geocoding location name: " + error.getMessage());
                    facebookRegistration(facebookData, null);
                }
            });
            request.setTag(this);
            _provider.getRequestQueue().add(request);
        }
    }

    private void facebookRegistration(GraphUser facebookData, String zipCode) {
        // A null zip becomes an empty string, so the completeness test below can call length on
        // it.
        if (zipCode == null) {
            zipCode = "";
        }
        String facebookId = facebookData.getId();
        String email = (String)facebookData.getProperty("email");
        String birthday = facebookData.getBirthday();
        String gender = (String)facebookData.getProperty("gender");

        // Reorder MM/DD/YYYY into YYYY-MM-DD
        if (birthday != null && birthday.length() == 10) {
            String[] parts = birthday.split("/");
            if (parts.length == 3) {
                birthday = parts[2] + "-" + parts[0] + "-" + parts[1];
            } else {
                birthday = "";
            }
        } else {
            birthday = "";
        }
        // Any value other than "male", null included, maps to "F", so gender is never empty in the
        // test below.
        if ("male".equals(gender)) {
            gender = "M";
        } else {
            gender = "F";
        }

        // The email was already checked as non-empty in callLookUpSocialAccount. In practice the
        // account is created automatically only when the id, birthday and zip are all present.
        if (facebookId.length() > 0 && email.length() > 0 && birthday.length() > 0
                && gender.length() > 0 && zipCode.length() > 0) {
            final String weeiMember = "true";
            // The member gets an 8-character random password and weeiMember "true" without being
            // asked.
            final String password = generateRandomPassword(8);
            callCreateUpdateMember(facebookId, email, password, gender, zipCode,
                    weeiMember, birthday);
        } else {
            if (mLoading.isAdded()) {
                mLoading.dismiss();
            }
            showFacebookSignUpDialog(facebookId, email, gender, zipCode, birthday);
        }
    }

    /**
     * Passing the Facebook id makes callCreateUpdateMember use the template with the social id.
     */
    public void createFacebookMember(String facebookId, String email, String password,
            String gender, String zipCode, String weeiMember, String birthday) {
        callCreateUpdateMember(facebookId, email, password, gender, zipCode, weeiMember, birthday);
    }

    private void callGetSFLoginAuthToken() {
        // Without a member nothing is sent and no page opens. redeemPoints only calls this when a
        // member is set.
        if (mMemberId == null) {
            Log.e(TAG, "Call to GetSFLoginAuthToken with no member ID set.");
        } else {
            if (!mLoading.isAdded()) {
                mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
            }
            String timestamp = getTimestamp();
            // The timestamp that is hashed into the token is the same one sent as the last path
            // segment.
            String token = getToken(mSiteId + mMemberId + mPartnerName + timestamp);
            String url = "GetSFLoginAuthToken/" + mSiteId + "/" + mMemberId + "/" + mPartnerName
                + "/" + token + "/" + timestamp;
            TritonXmlHandler handler = new TritonXmlHandler(AUTHTOKEN_TAGS);
            call(url, handler, new TritonLoadHandler(handler) {
                @Override
                public void onLoadComplete(TritonXmlHandler handler) {
                    mLoading.dismiss();

                    // A successful message has the form "siteDomain|authToken"
                    String statusMessage = handler.getValue("Message");
                    String siteDomain = null, authToken = null;
                    if ("SUCCESS".equals(handler.getValue("Status"))) {
                        if (statusMessage != null) {
                            // The split is on a literal '|'. For example "host.example|abc123"
                            // gives a domain of "host.example" and a token of "abc123". A SUCCESS
                            // message without '|' leaves both null.
                            String[] parts = statusMessage.split("\\|");
                            if (parts.length > 1) {
                                siteDomain = parts[0];
                                authToken = parts[1];
                            }
                        }
                        if (siteDomain == null) {
                            Log.e(TAG,
                                    "Message not in expected format while getting auth token: "
                                    + statusMessage);
                        }
                    } else {
                        Log.e(TAG,
                                "Did not receive SUCCESS while getting auth token: "
                                + statusMessage);
                    }
                    continueRedeemPoints(siteDomain, authToken);
                }

                @Override
                public void onLoadError(TritonXmlHandler handler) {
                    mLoading.dismiss();

                    String errorMessage;
                    if (handler.isError()) {
                        errorMessage = "Error getting auth token: " + handler.getErrorMessage();
                    } else {
                        errorMessage = "IO or parse error while getting auth token.";
                    }
                    Log.e(TAG, errorMessage);

                    // Any failure still opens the page, falling back to the unauthenticated URL.
                    continueRedeemPoints(null, null);
                }
            });
        }
    }

    private void callRecoverCredentials(final String email) {
        if (!mLoading.isAdded()) {
            mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
        }
        // The token covers the email and the site id. The email is URL-encoded in the query, but
        // the site id and partner name are inserted as they are.
        String token = getToken(email + mSiteId);
        String url = "RecoverCredentials/?email=" + Uri.encode(email) + "&siteID=" + mSiteId
            + "&partnerName=" + mPartnerName + "&token=" + token;
        TritonXmlHandler handler = new TritonXmlHandler(RECOVER_CREDENTIALS_TAGS);
        call(url, handler, new TritonLoadHandler(handler) {
            @Override
            public void onLoadComplete(TritonXmlHandler handler) {
                // Any reply without a SynchError counts as sent; the reply's contents are not
                // checked.
                mLoading.dismiss();
                AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                        R.string.triton_recover_sent_message, false)
                    .show(mActivity.getSupportFragmentManager(), "alert");
            }

            @Override
            public void onLoadError(TritonXmlHandler handler) {
                mLoading.dismiss();
                String message;
                // A SynchError reply shows the server's messageText. A network or parse failure
                // shows the fixed recover_failed text.
                if (handler.isError()) {
                    message = handler.getErrorMessage();
                } else {
                    message = mActivity.getString(R.string.triton_recover_failed);
                }
                AlertDialogFragment.newInstance(mActivity.getString(R.string.triton_recover_not_sent),
                        message, false)
                    .show(mActivity.getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * The token is hashed from the raw email, password and site id in that order. Both credentials
     * are URL-encoded in the query string.
     */
    public void verifyMemberCredentials(final String email, final String password) {
        if (!mLoading.isAdded()) {
            mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
        }
        String token = getToken(email + password + mSiteId);
        String url = "VerifyMemberCredentials/?username=" + Uri.encode(email)
            + "&pw=" + Uri.encode(password) + "&siteID=" + mSiteId + "&partnerName="
            + mPartnerName + "&token=" + token;
        TritonXmlHandler handler = new TritonXmlHandler(VERIFY_CREDENTIALS_TAGS);
        call(url, handler, new TritonLoadHandler(handler) {
            @Override
            public void onLoadComplete(TritonXmlHandler handler) {
                mLoading.dismiss();
                // A reply without a SynchError is taken as valid credentials, and the returned
                // memberID and points go to userLogin.
                userLogin(handler.getValue("memberID"), email, password,
                        handler.getValue("TotalPoints"), /*isFacebook*/false);
            }

            @Override
            public void onLoadError(TritonXmlHandler handler) {
                mLoading.dismiss();
                String message;
                if (handler.isError()) {
                    message = handler.getErrorMessage();
                } else {
                    message = mActivity.getString(R.string.triton_invalid_login);
                }
                AlertDialogFragment.newInstance(message, false)
                    .show(mActivity.getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * An address-less Facebook user cannot be looked up and gets an alert. Otherwise the lookup
     * asks whether this Facebook id is already linked to a member; autoLink=false is sent in the
     * query.
     */
    private void callLookUpSocialAccount(final GraphUser facebookData) {
        final String facebookId = facebookData.getId();
        final String facebookEmail = (String) facebookData.getProperty("email");

        if (TextUtils.isEmpty(facebookEmail)) {
            if (mLoading.isAdded()) {
                mLoading.dismiss();
            }
            Log.e(TAG, "Missing email property in Facebook data.");
            AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
                .show(mActivity.getSupportFragmentManager(), "alert");
        } else {
            // Provider id "1" matches the socialProviderID written into the Facebook create
            // template.
            final String socialProviderId = "1";

            String token = getToken(mSiteId + socialProviderId + facebookId + facebookEmail);

            String url = "LookUpSocialAccount/?siteID=" + mSiteId
                + "&socialProviderID=" + socialProviderId + "&socialID=" + facebookId
                + "&email=" + Uri.encode(facebookEmail)
                + "&partnerName=" + mPartnerName + "&token=" + token
                + "&autoLink=false";

            TritonXmlHandler handler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);

            // The dialog is shown here for callers that reached this point without
            // facebookContinueLogin having shown it.
            if (!mLoading.isAdded()) {
                mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
            }

            call(url, handler, new TritonLoadHandler(handler) {
                @Override
                public void onLoadComplete(TritonXmlHandler handler) {
                    String memberId = handler.getValue("MemberID");
                    // MemberID is one of the expected tags, so after a parse it is at least an
                    // empty string. Empty means no linked account, and the flow moves on to
                    // finding a zip for registration.
                    if (memberId.length() > 0) {
                        mLoading.dismiss();
                        // The linked member is logged in at once with 0 points. callGetMemberInfo
                        // then replaces the stored total in the background.
                        userLogin(memberId, facebookEmail, "", "0", /*isFacebook*/true);
                        callGetMemberInfo(memberId);
                    } else {
                        facebookZipcode(facebookData);
                    }
                }

                @Override
                public void onLoadError(TritonXmlHandler handler) {
                    mLoading.dismiss();
                    String message;
                    if (handler.isError()) {
                        message = "Triton error in callLookUpSocialAccount: "
                            + handler.getErrorMessage();
                    } else {
                        message = "Network or parse error in callLookUpSocialAccount.";
                    }
                    Log.e(TAG, message);
                    AlertDialogFragment.newInstance(R.string.triton_create_failed, false)
                        .show(mActivity.getSupportFragmentManager(), "alert");
                }
            });
        }
    }

    /**
     * Refreshes only the stored "Total Points" preference. Failures and unparseable totals are
     * logged and leave the previous value in place.
     */
    private void callGetMemberInfo(final String memberId) {
        String token = getToken(memberId + mSiteId);
        String url = "GetMemberInfo/" + memberId + "/" + mSiteId + "/"
            + mPartnerName + "/" + token;
        TritonXmlHandler handler = new TritonXmlHandler(GET_MEMBER_INFO_TAGS);
        call(url, handler, new TritonLoadHandler(handler) {
            @Override
            public void onLoadComplete(TritonXmlHandler handler) {
                int points;
                try {
                    points = Integer.parseInt(handler.getValue("TotalPoints"));
                } catch (NumberFormatException e) {
                    Log.e(TAG,
                        "NumberFormatException converting total points after call to GetMemberInfo.");
                    return;
                }
                mSharedPreferences
                    .edit()
                    .putInt("Total Points", points)
                    .apply();
            }

            @Override
            public void onLoadError(TritonXmlHandler handler) {
                String message;
                if (handler.isError()) {
                    message = "Triton error in GetMemberInfo: " + handler.getErrorMessage();
                } else {
                    message = "Network or parse error in GetMemberInfo.";
                }
                Log.e(TAG, message);
            }
        });
    }

    public void createMember(String email, String password, String gender, String zipCode,
            String weeiMember, String birthday) {
        // A null Facebook id selects the plain template and makes the resulting login
        // non-Facebook.
        callCreateUpdateMember(null, email, password, gender, zipCode, weeiMember, birthday);
    }

    /**
     * Builds the CreateUpdateMember XML body and posts it. Success logs the new member in with 0
     * points, and failure shows the server's Message or a fixed text.
     */
    private void callCreateUpdateMember(final String facebookId, final String email,
            final String password, String gender, String zipCode, String weeiMember,
            String birthday) {
        if (!mLoading.isAdded()) {
            mLoading.show(mActivity.getSupportFragmentManager(), "triton loading");
        }
        // Reduce a three letter zone such as "EST" to two letters such as "ET"
        String timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        // A three-letter zone drops its middle letter, so "EST" becomes "ET" and "PDT" becomes
        // "PT". A two-letter zone is kept, and any other length, such as "GMT+05:30", falls back
        // to "ET" with a warning.
        if (timeZone.length() == 3) {
            timeZone = "" + timeZone.charAt(0) + timeZone.charAt(2);
        } else if (timeZone.length() != 2) {
            Log.w(TAG, "Got time zone with unexpected format: " + timeZone);
            timeZone = "ET";
        }
        String timestamp = getTimestamp();
        // The email is hashed twice because the body uses it both as user name and as email. The
        // hash input is site id, email, email, password and timestamp.
        String token = getToken(mSiteId + email + email + password + timestamp);
        String xml;
        if (facebookId == null) {
            // User-supplied values are escaped before insertion. The site id, time zone, token,
            // partner name and timestamp go in unescaped.
            xml = String.format(CREATE_REGISTER_FORMAT, xmlEscape(email), xmlEscape(password),
                    xmlEscape(email), xmlEscape(gender), xmlEscape(zipCode), mSiteId,
                    timeZone, xmlEscape(weeiMember), xmlEscape(birthday),
                    token, mPartnerName, timestamp);
        } else {
            xml = String.format(CREATE_REGISTER_FACEBOOK_FORMAT, xmlEscape(email), xmlEscape(password),
                    xmlEscape(email), xmlEscape(gender), xmlEscape(zipCode), mSiteId,
                    timeZone, xmlEscape(weeiMember), xmlEscape(birthday), xmlEscape(facebookId),
                    token, mPartnerName, timestamp);
        }
        TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
        callPost("CreateUpdateMember", xml, handler, new TritonLoadHandler(handler) {
            @Override
            public void onLoadComplete(TritonXmlHandler handler) {
                mLoading.dismiss();
                if ("SUCCESS".equals(handler.getValue("Status"))) {
                    String memberId = handler.getValue("MemberID");
                    // A Facebook-created member is flagged as a Facebook login. The password given
                    // here is not stored by userLogin.
                    userLogin(memberId, email, password, "0", facebookId != null);
                } else {
                    String message = handler.getValue("Message");
                    if (TextUtils.isEmpty(message)) {
                        message = mActivity.getString(R.string.triton_create_failed);
                    }
                    AlertDialogFragment.newInstance(message, false)
                        .show(mActivity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onLoadError(TritonXmlHandler handler) {
                mLoading.dismiss();
                String message;
                if (handler.isError()) {
                    message = handler.getErrorMessage();
                } else {
                    message = mActivity.getString(R.string.triton_create_failed);
                }
                AlertDialogFragment.newInstance(message, false)
                    .show(mActivity.getSupportFragmentManager(), "alert");
            }
        });
    }

    // Escapes markup characters for use inside an XML element; null stays null.
    private static String xmlEscape(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    // Uppercase hex MD5 of the parameters followed by the shared salt.
    private static String getToken(String input) {
        String value;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update((input + "YOUR_TOKEN_SALT").getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < hash.length; ++i) {
                // Each of the 16 digest bytes becomes two uppercase hex digits, giving 32
                // characters; the byte -1, for example, formats as "FF".
                sb.append(String.format("%02X", hash[i]));
            }
            value = sb.toString();
        } catch (Exception e) {
            // On failure the token is empty, and the request is still sent with it.
            value = "";
            Log.e(TAG, "Exception while generating token: " + e.getMessage());
        }
        return value;
    }

    /**
     * The path is appended to the API base from settings_triton_api_url. The same loadHandler
     * serves as both success and error listener, so each request ends in exactly one of
     * onLoadComplete or onLoadError.
     */
    private void call(String url, TritonXmlHandler handler, TritonLoadHandler loadHandler) {
        url = mActivity.getString(R.string.settings_triton_api_url) + url;
        XmlRequest request = new XmlRequest(com.android.volley.Request.Method.GET, url, null,
                handler, loadHandler, loadHandler);
        // Every request is tagged with this client, so all its requests can be cancelled together
        // by tag.
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    /**
     * Same as call, but sends post as the body of a POST request.
     */
    private void callPost(String url, String post, TritonXmlHandler handler,
            TritonLoadHandler loadHandler) {
        url = mActivity.getString(R.string.settings_triton_api_url) + url;
        XmlRequest request = new XmlRequest(com.android.volley.Request.Method.POST, url, post,
                handler, loadHandler, loadHandler);
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    /**
     * Uses the default time zone and today's date, with the time set to exactly 12:00:00.000.
     * RemindMe values are compared and built against this instant.
     */
    private static Calendar noonToday() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String getTimestamp() {
        // Produces 14 digits from year down to second, in GMT. Locale.US keeps the digits ASCII
        // whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    public static boolean validateEmail(String email) {
        // The whole string must match Android's email pattern; a valid address with extra text
        // around it fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String generateRandomPassword(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder retval = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            // Each character is drawn uniformly from 36 symbols, so a length of 8 gives 36^8,
            // about 2.8 trillion, possible passwords.
            retval.append(passwordChars[random.nextInt(passwordChars.length)]);
        }
        return retval.toString();
    }

    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // An empty subset returns true. The first missing entry returns false.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * SAX handler that collects the text of the expected elements by local name, captures
     * messageText into a separate error buffer and flags a SynchError element. startDocument
     * resets the flag and gives every expected tag a new empty builder. Text from a repeated
     * element with the same name is concatenated.
     */
    static class TritonXmlHandler extends DefaultHandler {

        private String[] _expectedTags;

        private HashMap<String, StringBuilder> _collectedTags;

        private boolean _isSyncError;

        /**
         * Holds the local name of the most recent start tag, and decides where characters are
         * appended.
         */
        private String _currentElement = "";

        /**
         * Stays null until a messageText element starts, then receives that element's text.
         */
        private StringBuilder _errorMessage;

        public TritonXmlHandler(String[] expectedTags) {
            _isSyncError = false;
            _expectedTags = expectedTags;
            // Keys are only added in startDocument, so getValue returns null for every tag until a
            // parse begins.
            _collectedTags = new HashMap<String, StringBuilder>(expectedTags.length);
        }

        public boolean isError() {
            return _isSyncError;
        }

        /**
         * Returns null both when no messageText was seen and when it was empty.
         */
        public String getErrorMessage() {
            String retval = null;
            if (_errorMessage != null && _errorMessage.length() > 0) {
                retval = _errorMessage.toString();
            }
            return retval;
        }

        public String getValue(String key) {
            StringBuilder sb = _collectedTags.get(key);
            return sb != null ? sb.toString() : null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text of messageText goes to the error buffer even when messageText is also an
            // expected tag, so its collected value stays empty.
            if ("messageText".equals(_currentElement)) {
                _errorMessage.append(ch, start, length);
            } else if (_collectedTags.containsKey(_currentElement)) {
                _collectedTags.get(_currentElement).append(ch, start, length);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            _isSyncError = false;
            for (int i = 0; i < _expectedTags.length; ++i) {
                _collectedTags.put(_expectedTags[i], new StringBuilder());
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            _currentElement = localName;
            // A SynchError anywhere in the reply marks the whole reply as an error for
            // TritonLoadHandler.
            if ("SynchError".equals(localName)) {
                _isSyncError = true;
            } else if ("messageText".equals(localName)) {
                _errorMessage = new StringBuilder();
            }
        }
    }

    /**
     * START_SESSION is what StationInfoHandler checks before continuing start-up. NONE means no
     * multi-step flow is waiting.
     */
    enum Task {
        NONE,
        START_SESSION,
        LOG_IN
    }

    /**
     * Adapts Volley's two callbacks to onLoadComplete and onLoadError. A parsed reply containing
     * SynchError goes to onLoadError with isError true. A network or parse failure goes to
     * onLoadError with the construction-time handler, whose isError is false, so implementations
     * fall back to their generic message.
     */
    static abstract class TritonLoadHandler implements
            com.android.volley.Response.ErrorListener,
            com.android.volley.Response.Listener<DefaultHandler> {

        private final TritonXmlHandler _handler;

        public TritonLoadHandler(TritonXmlHandler handler) {
            _handler = handler;
        }

        @Override
        public void onResponse(DefaultHandler response) {
            // The cast relies on the request having been given a TritonXmlHandler, as call and
            // callPost do.
            if (((TritonXmlHandler)response).isError()) {
                onLoadError((TritonXmlHandler)response);
            } else {
                onLoadComplete((TritonXmlHandler)response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The stored handler is passed on because Volley gives no parsed reply on failure.
            onLoadError(_handler);
        }

        public abstract void onLoadComplete(TritonXmlHandler handler);

        public abstract void onLoadError(TritonXmlHandler handler);
    }
}
