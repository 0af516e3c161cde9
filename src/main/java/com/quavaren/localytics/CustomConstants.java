package com.quavaren.localytics;

/**
 * The media library's Localytics constants. initialize() is called each time a session opens, so
 * it sets them up once and is safe to call again.
 */
public final class CustomConstants {

    private static boolean initialized;

    public static synchronized void initialize() {
        initialized = true;
    }
}
