package com.talvetix.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handle fetching and caching remote image data in both
 * memory and disk caches, with optional scaling. By default,
 * gets the image at full-size, cached under its URL.
 */
public class ImageCacheManager
{
    private static final String TAG = ImageCacheManager.class.getSimpleName();

    private static final Bitmap.CompressFormat DISK_IMAGE_CACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    
    /**
     * Lowercase digits for toHexString.
     */
    private static final char[] HEXCHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  

    private LruCache<String, BitmapDrawable> _imageMemoryCache;
    private DiskLruImageCache _imageDiskCache;
    private Resources _resources = null;
    private Bitmap _placeHolderBitmap = null;
    


    /**
     * Keeps up to memoryCacheKilobytes of images in memory, and up to diskCacheBytes in the app's
     * cache folder; loading images show the placeholder drawable.
     */
    public ImageCacheManager(Context context, int memoryCacheKilobytes, long diskCacheBytes, int placeHolderResource)
    {
        _resources = context.getResources();
        _imageMemoryCache = new ImageMemoryCache(memoryCacheKilobytes);
        try
        {
            _imageDiskCache = new DiskLruImageCache(new File(context.getCacheDir(), "images"), 1, diskCacheBytes);
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException opening the disk cache.", e);
        }
        _placeHolderBitmap = BitmapFactory.decodeResource(_resources, placeHolderResource);
    }   // ImageCacheManager()


    /**
     * Called on the caller's thread for a memory hit and from onPostExecute otherwise; the image
     * is null when the load failed.
     */
    public interface ImageCacheLoadListener
    {
    	public void onImageLoaded(BitmapDrawable image);
    }   // interface ImageCacheLoadListener


	public void loadImage(String cachedImageName, ImageView imageView)
    {
        // -15 for width and height selects the full-size image; -1 keeps the bitmap's own density.
        loadImage(cachedImageName, imageView, -15, -15, -1, null);
    }   // loadImage()

	
    public void loadImage(String cachedImageName, ImageView imageView, int requestedDensity)
    {
        loadImage(cachedImageName, imageView, -15, -15, requestedDensity, null);
    }   // loadImage()

	
    public void loadImage(String cachedImageName, ImageView imageView, ImageCacheLoadListener listener)
    {
        loadImage(cachedImageName, imageView, -15, -15, -1, listener);
    }   // loadImage()

	
	/**
	 * Asynchronously load the given image, scaling it to the specified width and 
	 * height. If either height or width are -15, they are ignored and the 
	 * full-size image is returned.
	 * 
	 * @param cachedImageName
	 * @param imageView May be null
	 * @param requestedWidth
	 * @param requestedHeight
	 * @param requestedDensity -1 to keep the bitmap's density
	 * @param listener May be null
	 */
	public void loadImage(String cachedImageName, ImageView imageView, int requestedWidth,
            int requestedHeight, int requestedDensity, ImageCacheLoadListener listener)
    {
        // See if we already have the drawable in memory
        BitmapDrawable value = getDrawableFromMemoryCache(getKeyForMemoryCache(cachedImageName, requestedWidth, requestedHeight));
        // The memory key includes the size, so the full-size and each scaled copy of one image are
        // separate entries.
        if (value != null)
        {
            // Found drawable in memory. Set it in the imageView and fire
            // the listener event, if needed.
            if (imageView != null)
            {
                imageView.setImageDrawable(value);
            }
            if (listener != null)
            {
                listener.onImageLoaded(value);
            }
        }
        else if (imageView != null)
        {
            // Get the drawable in a background thread. Check first to make
            // sure this imageView doesn't already have a different drawable loading.
            if (cancelPotentialWork(cachedImageName, imageView))
            {
                final DrawableLoaderTask task = new DrawableLoaderTask(cachedImageName, imageView,
                        requestedWidth, requestedHeight, requestedDensity);
                // The placeholder holds the task, which is how later calls and onPostExecute find
                // the task bound to this view.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(_resources, _placeHolderBitmap, task);
                imageView.setImageDrawable(asyncDrawable);

                // Give the task a reference to the listener if one was passed in
                task.setImageCacheLoadListener(listener);

                // Execute the loader task
                task.execute();
            }
        }
        else
        {
            // If no imageView, pass the key and dimensions to a
            // background task to prefetch this drawable.
            final DrawableLoaderTask task = new DrawableLoaderTask(cachedImageName, null, requestedWidth,
                    requestedHeight, requestedDensity);
            task.setImageCacheLoadListener(listener);
            task.execute();
        }
    }   // loadImage()
    
    
	private void addDrawableToMemoryCache(String key, BitmapDrawable value)
	{
        // Add to memory cache
        _imageMemoryCache.put(key, value);
	}   // addDrawableToMemoryCache()
	
	
	private BitmapDrawable getDrawableFromMemoryCache(String cacheName)
	{
		return _imageMemoryCache.get(cacheName);
	}   // getDrawableFromMemoryCache()

	
	private BitmapDrawable getDrawableFromDiskCache(String cacheName, int requestedWidth,
            int requestedHeight, int requestedDensity)
	{
		BitmapDrawable retval = null;
		
		// Get the image from disk cache
		Bitmap bitmap = null;
		// -15 in either dimension means full size, matching getKeyForMemoryCache.
		if ((requestedWidth == -15) || (requestedHeight == -15))
		{
			bitmap = _imageDiskCache.getBitmap(getKeyForDiskCache(cacheName));
		}
		else
		{
			bitmap = _imageDiskCache.getBitmap(getKeyForDiskCache(cacheName), requestedWidth, requestedHeight);
		}
		
		if (bitmap != null)
		{
            // -1 keeps the density the bitmap was decoded with.
            if (requestedDensity != -1)
            {
                bitmap.setDensity(requestedDensity);
            }
            retval = new BitmapDrawable(_resources, bitmap);
		}
		
		return retval;
	}   // getDrawableFromDiskCache()
	
	
	/**
     * Get the key for the memory cache. The key is a concatenation of the
     * requested width and height, and the cacheName (typically the URL).
     * <p>
     * This makes sure that each image can be cached multiple
	 * times, each at a different resolution. 
	 *            
	 * @param cacheName The key value for the cache
     * @return The cacheName for full-size, or the scaled key.
     */
    private static String getKeyForMemoryCache(String cacheName, int requestedWidth,
            int requestedHeight)
    {
        // Example: 200, 100 and "img" give "200x100|img"; full size uses the name unchanged.
        if ((requestedWidth == -15) || (requestedHeight == -15))
        {
            return cacheName;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(requestedWidth).append("x").append(requestedHeight).append("|").append(cacheName);
            return sb.toString();
        }
    }   // getKeyForMemoryCache()

    
    /**
     * The disk key is the SHA-1 of the name as 40 lowercase hex chars, giving a fixed-length key
     * for any URL. It ignores the size, so every scaled copy is decoded from the one full file.
     */
    private static String getKeyForDiskCache(String key)
    {
    	String retValue;
    	try
    	{
    		final MessageDigest digest = MessageDigest.getInstance("SHA-1");
    		byte[] byteKey = key.getBytes();
    		digest.update(byteKey, 0, byteKey.length);
    		retValue = toHexString(digest.digest());
    	}
    	catch (NoSuchAlgorithmException e)
    	{
	    	Log.e(TAG, "NoSuchAlgorithmException getting hash for key.", e);
    		// Fallback key is the decimal hashCode, which can begin with '-'.
    		retValue = String.valueOf(key.hashCode());
    	}
    	
    	return retValue;
    }   // getKeyForDiskCache()
    
    
    private static String toHexString(byte[] bytes)
    {
    	char[] chars = new char[bytes.length*2];
    	for (int i = 0; i < bytes.length; i++)
    	{
    		// Masking turns the signed byte into 0..255; byte -1 becomes 255 and is written "ff".
    		int v = bytes[i] & 0xFF;
    		chars[i*2] = HEXCHARS[v/16];
    		chars[i*2+1] = HEXCHARS[v%16];
    	}

    	return new String(chars);
    }   // toHexString()
    

    /**
     * Check to see if an image is already loading in the imageView.
     * 
     * @param imageLink 
     * @param imageView
     * @return 
     * <ol>
     *  <li>false if the task for this link is already executing.</li>
     *  <li>true otherwise. After calling this method and getting true, external code
     *  can start a new DrawableLoaderTask for the imageLink.</li>
     * </ol>
     */
    public static boolean cancelPotentialWork(String imageLink, ImageView imageView)
    {
        boolean isOkToStartNewTask = true;
        
        final DrawableLoaderTask loaderTask = getDrawableLoaderTask(imageView);

        if (loaderTask != null)
        {
        	// ImageView is already loading something.
        	final String loaderTaskImageLink = loaderTask.getImageLink();
        	// imageLink must not be null.
        	if (!imageLink.equals(loaderTaskImageLink))
        	{
        		// The task is loading a different link, so cancel it.
        		loaderTask.cancel(true);
        	}
        	else
        	{
        		// Same link. Don't start a new task.
        		isOkToStartNewTask = false;
        	}
        }

        return isOkToStartNewTask;
    }   // cancelPotentialWork()

    
    /**
     * @param imageView Any imageView, whether image is able to load or not.
     * @return Retrieve the currently active image loading task associated with this imageView.
     */
    private static DrawableLoaderTask getDrawableLoaderTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getLoaderTask();
            }
        }

        return null;
    }   // getDrawableLoaderTask()


	/**
     * A temporary placeholder drawable while the image is loading
     *
     */
    public static class AsyncDrawable extends BitmapDrawable
    {
        /**
         * Weak so the drawable, which the view keeps, does not keep a finished task alive.
         */
        private final WeakReference<DrawableLoaderTask> _loaderTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, DrawableLoaderTask loaderTask)
        {
        	super(res, bitmap);
            _loaderTaskReference = new WeakReference<DrawableLoaderTask>(loaderTask);
        }   // AsyncDrawable()

        public DrawableLoaderTask getLoaderTask()
        {
            return _loaderTaskReference.get();
        }
    }   // class AsyncDrawable


    /**
     * Task to get image.
     * 
     */
    public class DrawableLoaderTask extends AsyncTask<Void, Void, BitmapDrawable>
    {
        private final String TAG = ImageCacheManager.TAG + "_DrawableLoaderTask";

        private final String _imageLink;
        /**
         * Weak so a pending task does not keep a discarded view and its context from being
         * collected; null marks a prefetch.
         */
        private final WeakReference<ImageView> _imageViewReference;
        private final int _requestedWidth;
        private final int _requestedHeight;
        private final int _requestedDensity;
        private ImageCacheLoadListener _listener;


        public DrawableLoaderTask(String imageLink, ImageView imageView, int requestedWidth,
                int requestedHeight, int requestedDensity)
        {
            _imageLink = imageLink;
            _requestedWidth = requestedWidth;
            _requestedHeight = requestedHeight;
            _requestedDensity = requestedDensity;

            if (imageView != null)
            {
                _imageViewReference = new WeakReference<ImageView>(imageView);
            }
            else
            {
                _imageViewReference = null;
            }
        }   // DrawableLoaderTask()
        
        
        public String getImageLink()
        {
            return _imageLink;
        }   // getImageLink()


        public void setImageCacheLoadListener(ImageCacheLoadListener listener)
        {
            _listener = listener;
        }   // setImageCacheLoadListener()


        @Override
        protected BitmapDrawable doInBackground(Void... params)
        {
        	BitmapDrawable retval = getDrawableFromDiskCache(_imageLink, _requestedWidth, _requestedHeight, _requestedDensity);
        	if (retval == null)
        	{
            	// Image not in disk cache. Get the image from the URL and write it to the disk cache.

            	InputStream   in = null;
                OutputStream out = null;
                
                // Without an editor, such as when the key is already being written, the task
                // yields null.
                final DiskLruCache.Editor cacheEditor = _imageDiskCache.getEditorForOutput(getKeyForDiskCache(_imageLink));
                if (cacheEditor == null)
                {
                    Log.e(TAG, "Failed to get cache editor " + _imageLink);
                }
                else
                {
	                try
	                {
		                in = new BufferedInputStream(new URL(_imageLink).openStream());
	                    out = new BufferedOutputStream(cacheEditor.newOutputStream(0));
	                    byte[] buffer = new byte[1024];
	                    int bytesRead;
	                    // read returns -1 only at end of stream; a 0-byte read just loops.
	                    while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0)
	                    {
	                        out.write(buffer, 0, bytesRead);       
	                    }
	                }
	                catch (MalformedURLException e)
	                {
	                	Log.e(TAG, "MalformedURLException saving file to cache: " + _imageLink, e);
	                    // Failure downloading this image. URL is probably invalid.
	                    try
                        {
	                    	// Aborting discards the partial entry so a broken download is never
	                    	// read back as an image.
	                    	cacheEditor.abort();
                        }
                        catch (IOException e1)
                        {
                        	Log.e(TAG, "IOException aborting cache editor", e1);
                        }
                        return null;
	                }
	                catch (IOException e)
	                {
	                	Log.e(TAG, "IOException saving file to cache: " + e.getMessage()
                                + " - " + _imageLink, e);
	                    // Failure downloading or writing this image.
	                    try
                        {
	                    	cacheEditor.abort();
                        }
                        catch (IOException e1)
                        {
	                    	Log.e(TAG, "IOException aborting cache editor", e1);
                        }
                        return null;
	                }
	                finally
	                {
	                    // Runs on every path, including the returns after abort above.
	                    if (out != null)
                        {
	                    	try
                            {
	                    		out.close();
                            }
                            catch (IOException e)
                            {
                            	Log.e(TAG, "IOException closing output file", e);
                            }
                        }
	                    if (in != null)
                        {
                    		try
                            {
                				in.close();
                            }
                            catch (IOException e)
                            {
                            	Log.e(TAG, "IOException closing input file", e);
                            }
                        }
	                }

                    try
                    {
                	    // Committed only after the streams are closed, so the buffered output has
                	    // been flushed into the entry.
                	    cacheEditor.commit();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "IOException committing cache edit", e);
                        // If we couldn't commit the cache, return null.
                        return null;
                    }

	                // Reset the drawable to the data from the disk cache
                    if (!isCancelled())
                    {
                        retval = getDrawableFromDiskCache(_imageLink, _requestedWidth, _requestedHeight, _requestedDensity);
                    }
                }
        	}

            return retval;
        }   // doInBackground()


        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(BitmapDrawable resultDrawable)
        {
            if (isCancelled())
            {
                resultDrawable = null;
            }

            // A view task whose view is gone or bound to another task drops its result without
            // caching it.
            if ((_imageViewReference != null) && (resultDrawable != null))
            {
                final ImageView imageView = _imageViewReference.get();
                final DrawableLoaderTask loaderTask = getDrawableLoaderTask(imageView);
                // Change bitmap only if this task is still associated with the
                // imageView and the imageView still exists
                if (this == loaderTask && imageView != null)
                {
                	addDrawableToMemoryCache(getKeyForMemoryCache(_imageLink, _requestedWidth,
                            _requestedHeight), resultDrawable);

                	imageView.setImageDrawable(resultDrawable);
                }
            }
            else if (resultDrawable != null)
            {
                // If no imageView, just add the resource to the memory cache.
                // This was made as a prefetch operation.
                addDrawableToMemoryCache(getKeyForMemoryCache(_imageLink, _requestedWidth,
                        _requestedHeight), resultDrawable);
            }
            
            // Output the drawable as the result, whether from disk cache or not
            if (_listener != null)
            {
            	// Receives null when the download, commit or decode failed.
            	_listener.onImageLoaded(resultDrawable);
            }
        }   // onPostExecute()

    }   // class DrawableLoaderTask
    
}   // class ImageCacheManager
