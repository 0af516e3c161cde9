package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads, which no registry serves here: the callbacks of an ad view.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
