package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads, which no registry serves here: the banner size constant the app
 * names.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
