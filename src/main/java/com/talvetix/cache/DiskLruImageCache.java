package com.talvetix.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simple wrapper of DiskLruCache to make it easier to handle bitmaps.
 */
public class DiskLruImageCache
{
    private DiskLruCache mDiskCache;

    /**
     * Opens (or creates) the cache in the directory, one bitmap per entry.
     */
    public DiskLruImageCache(File directory, int appVersion, long maxSizeBytes) throws IOException
    {
        mDiskCache = DiskLruCache.open(directory, appVersion, 1, maxSizeBytes);
    }

	/**
	 * Get an output stream to write data to a cache file.
	 * 
	 * @param cacheKey
	 *            A key to identify the data file.
	 * @return an editor which can return an output stream to write data, or null if outputs
     * are not currently allowed.
     */
	public DiskLruCache.Editor getEditorForOutput(String cacheKey)
    {
        // Stays null both when the cache hands out no editor and when edit() throws, so callers
        // see one failure case.
        DiskLruCache.Editor retval = null;

        try
        {
            retval = mDiskCache.edit(cacheKey);
        }
        catch (IOException e) { }

        return retval;
	}   // getEditorForOutput()

	
	/**
	 * Get a bitmap from the cache. 
	 * 
	 * @param cacheKey
	 *            A (hashed) key to find the data file.
	 * @return Bitmap or null if not found.
	 */
    public Bitmap getBitmap(String cacheKey)
    {
    	Bitmap retval = null;
    	
        DiskLruCache.Snapshot cacheSnapshot = null;
        try
        {
        	// The snapshot holds open file streams; the finally block closes it on every path,
        	// including a failed decode.
        	cacheSnapshot = mDiskCache.get(cacheKey);
            if(cacheSnapshot != null)
            {
            	// Get the InputStream
            	InputStream in = cacheSnapshot.getInputStream(0);
            	if (in != null)
            	{
            		BufferedInputStream buffIn = new BufferedInputStream(in, 8 * 1024);
            		// decodeStream returns null for data it can't decode, so a corrupt entry looks
            		// the same as a miss.
            		retval = BitmapFactory.decodeStream(buffIn);
            	}
            }
        }
        catch (IOException e) { }  // Not found or problem reading disk
        finally
        {
            if (cacheSnapshot != null) { cacheSnapshot.close(); }
        }

        return retval;
    }   // getBitmap()
    
    
    /**
     * Get a scaled down bitmap from the cache, reducing the size based on the
     * requested width and height. 
     * 
     * @param cacheKey
     * @param requestedWidth
     * @param requestedHeight
     * @return Bitmap or null if not found.
     */
    public Bitmap getBitmap(String cacheKey, int requestedWidth, int requestedHeight)
    {
    	Bitmap retval = null;
    	
        DiskLruCache.Snapshot cacheSnapshot = null;
        try
        {
        	cacheSnapshot = mDiskCache.get(cacheKey);
            if(cacheSnapshot != null)
            {
            	// Get the InputStream
            	InputStream in = cacheSnapshot.getInputStream(0);
            	if (in != null)
            	{
            		// The stream is read twice: once to determine the size,
            		// and once more to decode the real bitmap.
            		BufferedInputStream buffIn = new BufferedInputStream(in, 8 * 1024);

            		BitmapFactory.Options options = new BitmapFactory.Options();
            		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels
            		// are allocated and the call returns null.
            		options.inJustDecodeBounds = true;
            		BitmapFactory.decodeStream(buffIn, null, options);

            		// Reopen the file so we start at the beginning again
            		cacheSnapshot.close();
            		// The bounds pass has consumed the first stream, so the entry is fetched again
            		// to read from the start.
            		cacheSnapshot = mDiskCache.get(cacheKey);
            		in = cacheSnapshot == null ? null : cacheSnapshot.getInputStream(0);
            		if (in != null)
            		{
            			BufferedInputStream realIn = new BufferedInputStream(in, 8 * 1024);
	            		// The sample size is computed from the bounds of the first pass, before
	            		// inJustDecodeBounds is cleared for the real decode.
	            		options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);
	            		options.inJustDecodeBounds = false;
	            		retval = BitmapFactory.decodeStream(realIn, null, options);
            		}
            	}
            }
        }
        catch (IOException e) { }  // Not found or problem reading disk
        finally
        {
            if (cacheSnapshot != null) { cacheSnapshot.close(); }
        }

        return retval;
    }   // getBitmap()


    /**
     * Calculate the sample size to use when decoding a bitmap, based on the
     * decoded bounds and the requested width and height.
     * 
     * @param options Options holding the decoded bounds of the image
     * @param reqWidth
     * @param reqHeight
     * @return The sample size, 1 if no reduction is needed.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000x1000 image requested at 500x250 is wider than tall, so the ratio is
        // 1000/250 = 4. A ratio below 0.5 rounds to 0, which BitmapFactory treats like 1; it also
        // rounds other values down to a power of 2.
        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and width
            if (width > height)
            {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            }
            else
            {
            	inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }   // calculateInSampleSize()


}   // class DiskLruImageCache
