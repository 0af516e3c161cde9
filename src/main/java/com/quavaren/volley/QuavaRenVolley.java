/*
 * Gives each caller a new started request queue, while every caller of getSharedImageCache gets
 * the same bitmap cache, created on first use.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's Volley set-up: a started request queue and one image cache shared by the whole process.
 */
public class QuavaRenVolley {

    private static ImageLoader.ImageCache sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        // Created once under the class lock, so concurrent first calls share one cache.
        if (sharedImageCache == null) {
            // An eighth of the heap, counted in kilobytes.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are in kilobytes to match the capacity: a 64 MB heap gives 8192 KB,
                    // and a 100 x 100 ARGB bitmap of 40000 bytes counts 39.
                    return bitmap.getByteCount() / 1024;
                }
            };
            // Adapts the LruCache to Volley's image cache, keyed by image address.
            sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return sharedImageCache;
    }
}
