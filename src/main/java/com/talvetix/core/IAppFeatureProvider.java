package com.talvetix.core;

import com.talvetix.cache.ImageCacheManager;

/**
 * Implemented by the activity that hosts the library's screens: it shares one image cache and
 * tags the screens' analytics events.
 */
public interface IAppFeatureProvider {
	ImageCacheManager getImageCacheManager();
	void tagEvent(int localyticsEventId, String label);
}
