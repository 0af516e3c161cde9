package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads, which no registry serves here, and whose ad service is not
 * rebuilt: a banner view that never gets an ad, so every request fails as "no fill" (error 3).
 */
public class AdView extends View {

    private AdListener _listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setMinimumWidth(adSize.width);
        setMinimumHeight(adSize.height);
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        _listener = null;
    }

    public void loadAd(AdRequest request) {
        if (_listener != null) {
            _listener.onAdFailedToLoad(3);
        }
    }
}
