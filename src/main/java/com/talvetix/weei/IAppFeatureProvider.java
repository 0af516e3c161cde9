/*
 * Declares what a host activity must supply to the fragments that cast to it in onAttach: tweet
 * and item sharing, navigation to on-demand, podcast and sub-fragment screens, analytics tagging
 * in three forms, and a shared Volley request queue and image loader.
 */
package com.talvetix.weei;

import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public interface IAppFeatureProvider {
	void shareTweet(String content);
	void shareItem(String subject, String content);
	void showOnDemand();
	void showPodcasts();
	void showSubFragment(Fragment fragment, String fragmentTag);
	void tagEvent(int localyticsId, int quantcastId);
	void tagEvent(String localyticsDimensions, String quantcastItem, String[] quantcastValue);
	void tagEvent(int localyticsEvent, int localyticsDimension, String quantcastItem, String[] quantcastSegment);
	RequestQueue getRequestQueue();
	ImageLoader getImageLoader();
}
