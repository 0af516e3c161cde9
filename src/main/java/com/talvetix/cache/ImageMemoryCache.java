package com.talvetix.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

class ImageMemoryCache extends LruCache<String, BitmapDrawable>
{
    /**
     * Sizes are in kilobytes, so the cache's max size must be given in kilobytes too; integer
     * division counts a bitmap under 1 KB as 0.
     */
    @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int sizeOf(String key, BitmapDrawable drawable)
    {
    	int retval;
    	
        final Bitmap bitmap = drawable.getBitmap();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
        	// Use built-in method of determining bitmap size in memory.
        	// Returns result in bytes, so divide by 1024 to equal kilobytes.
           	retval = bitmap.getByteCount() / 1024;
        }
        else
        {
        	// Calculate the rough size in memory, in kilobytes, manually.
        	int bytesPerPixel = 4;
        	Bitmap.Config config = bitmap.getConfig();
        	
        	switch(config)
        	{
	        	case RGB_565:
	        	case ARGB_4444:
	        		bytesPerPixel = 2;
	        		break;
	        	case ALPHA_8:
	        		bytesPerPixel = 1;
	        		break;
	        	// ARGB_8888 falls here at 4 bytes per pixel.
	        	default:
	        		break;
        	}
        	
        	int height = bitmap.getHeight();
        	int width = bitmap.getWidth();
        	
            // Example: 100x100 ARGB_8888 gives 100 * 100 * 4 / 1024 = 39 KB.
            retval = (height * width * bytesPerPixel) / 1024;
        }
        
        return retval;
    }   // sizeOf()
    

    /**
     * @param maxSizeKilobytes the cache's size, in kilobytes as sizeOf counts
     */
    protected ImageMemoryCache(int maxSizeKilobytes)
    {
		super(maxSizeKilobytes);
	}
}   // class ImageMemoryCache
