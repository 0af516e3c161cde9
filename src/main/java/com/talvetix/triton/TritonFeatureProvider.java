/*
 * Host-activity contract used by the login and rewards fragments: a Volley request queue,
 * analytics event tagging, and session and login callbacks.
 */
package com.talvetix.triton;

import com.android.volley.RequestQueue;

public interface TritonFeatureProvider {

  public RequestQueue getRequestQueue();
  
  public void tagEvent(int localyticsEventResource, int quantcastEventResource);
  public void onSessionStarted(boolean isLoggedIn);
  public void onSessionError(String message);
  public void loginStarted();
  public void loginFinished(boolean isSuccessful);
}
