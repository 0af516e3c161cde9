/*
 * Shows a panel with the current song, artist and album art, and keeps it hidden until
 * setNowPlaying hands in a track. Each such call stores the track and restarts loader 0. That
 * loader, AlbumArtLinkLoader, searches a public music search service on a background thread and
 * returns an artwork link or null. onLoadFinished asks the image cache for a larger version of
 * that link, then for the link itself. onImageLoaded then fills the labels, and shows a default
 * image based on the stream when no bitmap arrived. The _show flag, set by setNowPlaying and
 * cleared by hide, decides visibility in onResume and onImageLoaded.
 */
package com.talvetix.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.loader.CompleteAsyncTaskLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.weei.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingFragment extends Fragment implements LoaderManager.LoaderCallbacks<String>, ImageCacheManager.ImageCacheLoadListener
{
	private ImageCacheManager _imageCacheManager;
	
	private View _view;
	private ImageView _albumImage;
	private String _song;
	private String _artist;
	private TextView _songNameLabel;
	private TextView _artistNameLabel;
	/**
	 * True from setNowPlaying until hide; a load result that arrives while it is false keeps the
	 * panel hidden.
	 */
	private boolean _show = false;
	
	// Used to provide reasonable default album image if not available.
	private int _lastStreamIndex = 0;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	    try 
	    {	    	
	    	_imageCacheManager = ((IAppFeatureProvider)activity).getImageCacheManager();
	    } 
	    catch(ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement IAppFeatureProvider.");
	    }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        _view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        
        // Returning true consumes every touch on the panel, so touches do not reach the views
        // beneath it.
        _view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        
        _albumImage = (ImageView) _view.findViewById(R.id.nowPlayingAlbumImage);
        _songNameLabel = (TextView) _view.findViewById(R.id.nowPlayingSongNameLabel);
        _artistNameLabel = (TextView) _view.findViewById(R.id.nowPlayingArtistNameLabel);
        
        Bundle args = getArguments();
        
        if(args != null)
        {
            if(args.containsKey("background"))
            {
            	_view.setBackgroundResource(args.getInt("background"));
            }
        }
        
        return _view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The first load has no artist yet, so onStartLoading skips the search.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reapplies visibility on resume, so a hidden panel stays hidden.
		_view.setVisibility(_show ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) 
	{
		// Captures the current artist and song, which is why setNowPlaying restarts the loader
		// instead of reusing it.
		return new AlbumArtLinkLoader(getActivity(), _artist, _song);
	}
	
	@Override
	public void onLoadFinished(final Loader<String> loader, final String data) 
	{
		if(data == null)
		{
			// No link found; fall back to the default image
			onImageLoaded(null);
		}
		else
		{
			// Every occurrence of 100x100 in the link becomes 225x225 to ask for a larger size;
			// the listener below falls back to the unchanged link.
			_imageCacheManager.loadImage(data.replace("100x100", "225x225"), _albumImage, new ImageCacheManager.ImageCacheLoadListener(){

				@Override
				public void onImageLoaded(BitmapDrawable bd) 
				{
					if(bd == null)
					{
						// Fall back to the original 100x100 image; if that fails too, the default art shows
						_imageCacheManager.loadImage(data, _albumImage, NowPlayingFragment.this);
					}
					else
					{
						NowPlayingFragment.this.onImageLoaded(bd);
					}
				}});
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader) 
	{
		// Clearing the artist makes any later onImageLoaded hide the panel.
		_artist = null;
		_song = null;
	}

	/****** ImageCacheLoadListener interface methods ******/
	@Override
	public void onImageLoaded(BitmapDrawable bd) 
	{
		// Hides instead of showing a result that arrives after hide, or when there is no artist.
		if(!_show || _artist == null)
		{
			hide();
			return;
		}
		
		_songNameLabel.setText(_song);
		_artistNameLabel.setText(_artist);

		if(bd == null)
		{
			showDefaultAlbumImage();
		}
		
		_view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hands in the current track: shows it and searches again for its album art. The stream
	 * index picks the default art when none is found.
	 */
	public void setNowPlaying(String artist, String song, int streamIndex)
	{
		_artist = artist;
		_song = song;
		_lastStreamIndex = streamIndex;
		_show = true;
		// Restarting makes onCreateLoader build a new search with the fields set just above.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	public void hide()
	{
		_show = false;
		
		// hide can be called before onCreateView, when there is no view yet.
		if(_view != null) 
		{
			_view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Stream index 2 looks for the format filled with 3. If that drawable is missing and the index
	 * is above 0, it tries the format filled with 1. If that is missing too, it uses the generic
	 * default art.
	 */
	private void showDefaultAlbumImage()
	{
		// Try stream-specific default
		int albumDefaultResId = getResources().getIdentifier(
				getString(R.string.now_playing_default_album_format, _lastStreamIndex + 1), 
				"drawable",
				getActivity().getPackageName());
		
		// Try stream-specific default for first stream
		if(albumDefaultResId == 0 && _lastStreamIndex > 0)
		{
			albumDefaultResId = getResources().getIdentifier(
					getString(R.string.now_playing_default_album_format, 1), 
					"drawable",
					getActivity().getPackageName());
		}
		
		// Fallback
		if(albumDefaultResId == 0)
		{
			albumDefaultResId = R.drawable.now_playing_default_album_art;
		}
		
		_albumImage.setImageResource(albumDefaultResId);
	}
	
	/**
	 * Use Apple's iTunes search to find the album art
	 */
	private static class AlbumArtLinkLoader extends CompleteAsyncTaskLoader<String>
	{
		private static final String TAG = AlbumArtLinkLoader.class.getSimpleName();
		
		private static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");
		
		private final String _artist;
		private final String _song;
		
		public AlbumArtLinkLoader(Context context, String artist, String song)
		{
			super(context);
			
			_artist = artist;
			_song = song;
		}
		
		@Override
		public String loadInBackground() 
		{
			// appendQueryParameter encodes the term, so an artist "Beatles" and a song "Help" are
			// sent as one encoded "Beatles Help" term.
			String dataLink = ALBUM_ART_URI.buildUpon().appendQueryParameter("term", _artist + " " + _song).build().toString();
			
			String searchResultString = StringLoader.loadString(dataLink);
			
			String imageLink = null;
			
			// A null response leaves imageLink null, so the fragment shows the default art.
			if(searchResultString == null)
			{
				// Nothing to parse
			}
			else
			{
				try
				{
					// A response without a "results" array throws here, and the search ends with
					// null.
					JSONObject root = new JSONObject(searchResultString);
					JSONArray searchResults = root.getJSONArray("results");
					
					// Exact string match
					imageLink = tryExactMatch(searchResults, false);
					
					// Try to match the artist with The in front
					if(imageLink == null)
					{
						imageLink = tryExactMatch(searchResults, true);
					}
					
					// Try artist match with a song substring
					if(imageLink == null)
					{
						imageLink = trySubstringMatch(searchResults, false);
					}
					
					// Try The + artist match with a song substring
					if(imageLink == null)
					{
						imageLink = trySubstringMatch(searchResults, true);
					}

					// Try artist only
					if(imageLink == null)
					{
						imageLink = tryArtistMatch(searchResults, false);
					}
					
					// Try The + artist only
					if(imageLink == null)
					{
						imageLink = tryArtistMatch(searchResults, true);
					}
				}
				catch(JSONException e)
				{
					// Any JSONException, including a matched entry that lacks artworkUrl100, ends
					// all the strategies and returns null.
					Log.e(TAG, "JSONException parsing search results: " + e.getMessage(), e);
				}
			}

			return imageLink;
		}
		
		private String tryExactMatch(JSONArray searchResults, boolean tryWithThe) throws JSONException
		{
			// With tryWithThe, "Beatles" is compared as "The Beatles"; the first entry that
			// matches wins.
			String artistName = tryWithThe ? "The " + _artist : _artist;
			String imageLink = null;
			
			for(int i = 0; i < searchResults.length(); i++)
			{
				JSONObject curJsonResult = searchResults.getJSONObject(i);
				
				// optString gives an empty string for absent fields, so entries without names
				// never match a non-empty artist or song.
				if(artistName.equalsIgnoreCase(curJsonResult.optString("artistName"))
						&& (_song.equalsIgnoreCase(curJsonResult.optString("trackName"))
							|| _song.equalsIgnoreCase(curJsonResult.optString("trackCensoredName"))))
				{
					imageLink = curJsonResult.getString("artworkUrl100");
					break;
				}
			}
			
			return imageLink;
		}
		
		/**
		 * Search for exact artist names with any track name that contains the song provided
		 * @throws JSONException
		 */
		private String trySubstringMatch(JSONArray searchResults, boolean tryWithThe) throws JSONException
		{
			String artistName = tryWithThe ? "The " + _artist : _artist;
			// Case-insensitive containment: the song "help" matches the track "Help!
			// (Remastered)".
			String song = _song.toLowerCase(Locale.US);
			String imageLink = null;
			
			for(int i = 0; i < searchResults.length(); i++)
			{
				JSONObject curJsonResult = searchResults.getJSONObject(i);
				
				if(artistName.equalsIgnoreCase(curJsonResult.optString("artistName"))
						&& (curJsonResult.optString("trackName").toLowerCase(Locale.US).contains(song)
							|| curJsonResult.optString("trackCensoredName").toLowerCase(Locale.US).contains(song)))
				{
					imageLink = curJsonResult.getString("artworkUrl100");
					break;
				}
			}
			
			return imageLink;
		}

		private String tryArtistMatch(JSONArray searchResults, boolean tryWithThe) throws JSONException
		{
			String artistName = tryWithThe ? "The " + _artist : _artist;
			String imageLink = null;

			for(int i = 0; i < searchResults.length(); i++)
			{
				JSONObject curJsonResult = searchResults.getJSONObject(i);
				
				// The loosest strategy: the first entry by that artist supplies the art, whatever
				// its track.
				if(artistName.equalsIgnoreCase(curJsonResult.optString("artistName")))
				{
					imageLink = curJsonResult.getString("artworkUrl100");
					break;
				}
			}
			
			return imageLink;
		}
		
		@Override
		protected void onStartLoading()
		{
			// A search starts only when nothing is held in _data yet and an artist is set;
			// otherwise _data is delivered as it stands, without a search.
			if(_data == null && _artist != null)
			{
				forceLoad();
			}
			else
			{
				deliverResult(_data);
			}
		}
	}
}
