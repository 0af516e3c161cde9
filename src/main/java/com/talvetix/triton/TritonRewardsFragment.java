/*
 * Shows a rewards panel with a redeem button and two alternating containers. The logged-out
 * container offers email or Facebook login; the logged-in one shows the user's email and a log-out
 * button. The host activity must implement TritonFeatureProvider for analytics. The TritonClient
 * from setClient supplies the site name, the login state and every action. The client switches the
 * panel later through userLogIn and userLogOut, and onDestroyView notifies it when the view goes
 * away.
 */
package com.talvetix.triton;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvetix.weei.R;

public class TritonRewardsFragment extends Fragment implements View.OnClickListener {

  private View
    _loggedOutView,
    _loggedInView;

  private TextView
    _loggedInEmail;

  private TritonFeatureProvider
    _provider;

  private TritonClient
    _client;

  /**
   * Must be called before onCreateView, which reads the client's site name and login state.
   */
  public void setClient(TritonClient client) {
    _client = client;
  }

  /**
   * Writes to views bound in onCreateView, so it has an effect only while the view exists.
   */
  public void userLogIn(String displayEmail) {
    _loggedInEmail.setText(displayEmail);
    showLoggedIn(true);
  }

  public void userLogOut() {
    showLoggedIn(false);
  }

  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      _provider = (TritonFeatureProvider)activity;
    } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
                + " must implement TritonFeatureProvider.");
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View view = inflater.inflate(R.layout.fragment_triton_rewards, container, false);
    view.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root so it does not reach views behind the panel, while
        // still handling it as a click on the root.
        v.performClick();
        return true;
      }
    });
    Button button = (Button)view.findViewById(R.id.tritonRewardsRedeemButton);
    button.setText(getString(R.string.triton_redeem_format, _client.getSiteName()));
    button.setOnClickListener(this);
    _loggedInView = view.findViewById(R.id.tritonRewardsLoggedInContainer);
    _loggedOutView = view.findViewById(R.id.tritonRewardsLoggedOutContainer);
    _loggedInEmail = (TextView)view.findViewById(R.id.tritonRewardsLoggedInEmail);
    String displayEmail = _client.getDisplayEmail();
    // Both conditions are required: a logged-in client with an empty display email still gets the
    // logged-out container.
    if (_client.isLoggedIn() && !TextUtils.isEmpty(displayEmail)) {
      _loggedInEmail.setText(displayEmail);
      showLoggedIn(true);
    } else {
      showLoggedIn(false);
    }
    String siteName = _client.getSiteName();
    ((TextView)view.findViewById(R.id.tritonRewardsPleaseLogIn)).setText(
        getString(R.string.triton_please_log_in_format, siteName));
    view.findViewById(R.id.tritonRewardsEmailButton).setOnClickListener(this);
    view.findViewById(R.id.tritonRewardsFacebookButton).setOnClickListener(this);
    ((TextView)view.findViewById(R.id.tritonRewardsLoggedInMessage)).setText(
        getString(R.string.triton_logged_in_format, siteName));
    view.findViewById(R.id.tritonRewardsLogOutButton).setOnClickListener(this);
    return view;
  }

  public void onDestroyView() {
    super.onDestroyView();
    // Hands this fragment to the client once its view is destroyed, so the client can stop
    // updating it.
    _client.onRewardsFragmentClosed(this);
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tritonRewardsRedeemButton:
        // Only the first event resource is tagged here; 0 is passed for the second.
        _provider.tagEvent(R.string.localytics_triton_rewards, 0);
        _client.redeemPoints();
        break;

      case R.id.tritonRewardsEmailButton:
        _provider.tagEvent(R.string.localytics_triton_login_email, R.string.quantcast_triton_login_email);
        _client.showEmailLogin();
        break;

      case R.id.tritonRewardsFacebookButton:
        _provider.tagEvent(R.string.localytics_triton_login_facebook, R.string.quantcast_triton_login_facebook);
        _client.facebookStartLogin();
        break;

      case R.id.tritonRewardsLogOutButton:
        _client.userLogout();
        break;
    }
  }

  /**
   * Sets the two containers to opposite visibilities, using GONE rather than INVISIBLE so the
   * hidden one takes no space.
   */
  private void showLoggedIn(boolean isLoggedIn) {
    _loggedInView.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    _loggedOutView.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
  }
}
