package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads, which no registry serves here: an ad request with its test
 * devices.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
