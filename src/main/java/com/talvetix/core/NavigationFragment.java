/*
 * Builds a horizontally scrolling row of navigation buttons from a list of NavigationItem loaded
 * for one app id, and reports loads and taps to the hosting Activity. The Activity supplies the
 * listener and image cache in onAttach, and the loader started in onActivityCreated hands its list
 * to onLoadFinished. updateNavButtons then turns that list into one icon-and-label column per
 * visible item, each tagged with the item's index in the list. Taps go through onClick to the
 * listener, and the shared _currentSelection index decides which column carries the selected
 * background. With the noUI argument set, no views are built and the list is only scanned for the
 * information page value.
 */
package com.talvetix.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.cache.ImageCacheManager;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.view.ListenableHorizontalScrollView;
import com.talvetix.weei.R;

import java.util.List;
import java.util.Locale;

/**
 * Facilitates navigation between Fragments and notifies the hosting Activity of navigation changes.<br/>
 * <br/>
 * Users of NavigationFragment should implement NavigationListener to react when navigation events occurs,
 * as well as IAppFeatureProvider to provide an ImageCacheManager.  Both must be implemented by the Activity that
 * uses NavigationFragment.
 * 
 * @see IAppFeatureProvider
 * @see NavigationListener
 */
public class NavigationFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<NavigationItem>>, View.OnClickListener, View.OnLongClickListener, ListenableHorizontalScrollView.ScrollViewListener 
{
	/**
	 * Classes that use NavigationFragment should respond to these navigation events.
	 * @see NavigationFragment
	 */
	public interface NavigationListener
	{
		/**
		 * Called once navigation items have been loaded.
		 * 
		 * @param hasItems True if fragment has at least one NavigationItem to display
		 * @param infoValue If available, the value of the information page item
		 */
		void onNavigationItemsLoaded(boolean hasItems, String infoValue);
		
		/**
		 * Called when navigation item is selected
		 * @param item Selected NavigationItem
		 * @param removeCurrentScreen true if this is a link off the page
		 */
		boolean onNavigationItemSelected(NavigationItem item, boolean removeCurrentScreen);
	}
	
	private NavigationListener _listener;
	private ImageCacheManager _imageCacheManager;
	/**
	 * While false, tapping the item that is already selected sends nothing to the listener.
	 */
	private boolean _allowRepeatSelection = false;
	/**
	 * Value of the OPENINFOPG item; cleared and found again on every updateNavButtons pass, then
	 * passed to onNavigationItemsLoaded.
	 */
	private String _infoValue;
	
	private List<NavigationItem> _items;
	private int _appId = 0;
	private int _color = 0;
	/**
	 * When true, onCreateView returns null and the view fields below stay null, so every path that
	 * touches views checks this flag first.
	 */
	private boolean _noUi = false;
	/**
	 * Used to post selectHome so that it runs after the current rebuild and listener call have
	 * finished.
	 */
	private Handler _handler = new Handler();

	private LinearLayout _navButtonsLayout;
	private View _navArrowLeft;
	private View _navArrowRight;
	
	/**
	 * Index into _items, not into the button row: skipped items leave gaps in the row, and this
	 * value is matched against the tags set on each column.
	 */
	private int _currentSelection = 0;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	    try 
	    {
	    	_listener = (NavigationListener) activity;
	    	_imageCacheManager = ((IAppFeatureProvider)activity).getImageCacheManager();
	    } 
	    catch(ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement IAppFeatureProvider and NavigationFragment.NavigationListener.");
	    }
	    
	    // getArguments must be set before attach; a missing key reads as 0, 0 or false, and a
	    // colour of 0 means no background is applied.
	    Bundle args = getArguments();
	    _appId = args.getInt("appId");
	    _color = args.getInt("color");
	    _noUi = args.getBoolean("noUI");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = null;
		
		// With no UI the fragment returns no view, but the loader still runs so the listener gets
		// its callback.
		if(_noUi)
		{			
			return rootView;
		}
		
		rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
		
		_navArrowLeft = rootView.findViewById(R.id.navArrowLeft);
		_navArrowRight = rootView.findViewById(R.id.navArrowRight);
		_navButtonsLayout = (LinearLayout)rootView.findViewById(R.id.navigationButtonsLayout);
		
		((ListenableHorizontalScrollView)rootView.findViewById(R.id.navigationScroller)).setScrollViewListener(this);
		
		if(_color != 0)
		{
			rootView.setBackgroundColor(_color);
		}
		
        return rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loader id 0; onCreateLoader reads _appId, which onAttach has already set.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<List<NavigationItem>> onCreateLoader(int id, Bundle args) 
	{
		return new NavigationItem.NavigationItemLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<NavigationItem>> loader, List<NavigationItem> data) 
	{
		_items = data;
		// updateNavButtons must run first because it fills _infoValue, which the listener receives
		// on the next line.
		updateNavButtons();
		_listener.onNavigationItemsLoaded(data != null && data.size() > 0, _infoValue);
	}

	@Override
	public void onLoaderReset(Loader<List<NavigationItem>> loader) 
	{
		// With _items null, the rebuild empties the row and hides both arrows.
		_items = null;
		updateNavButtons();
	}
	
	/******** OnClickListener interface methods ********/
	@Override
	public void onClick(View v) 
	{
		// The tag is the item's index in _items, set when its column was built.
		int itemIndex = (Integer)v.getTag();
		
		// A repeat tap is dropped before the listener is asked; the listener's return value
		// decides whether the highlight moves.
		if((_allowRepeatSelection || _currentSelection != itemIndex) && _listener.onNavigationItemSelected(_items.get(itemIndex), false))
		{
			updateSelection(itemIndex);
		}
	}
	
	@Override
	public boolean onLongClick(View v) 	
	{
		// Only OPENINFOPG buttons get this listener; a long press shows the app's version, and
		// returning false leaves the event unconsumed when the package lookup fails.
		boolean success = true;
		
		try
		{
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = packageInfo.applicationInfo.metaData;
			
			int templateVersion = metaData.getInt("com.quavaren.v3template.version");
			int mediaLibraryVersion = metaData.getInt("com.quavaren.medialibrary.version");
			
			// %02d pads to two digits, so a template value of 3 and a media value of 7 give
			// T03_M07.
			String version = String.format(Locale.US, "Version %s (%d/T%02d_M%02d)", packageInfo.versionName, packageInfo.versionCode, templateVersion, mediaLibraryVersion);
			
			Toast.makeText(getActivity(), version, Toast.LENGTH_LONG).show();
		}
		catch(PackageManager.NameNotFoundException e)
		{
			success = false;
		}
		
		return success;
	}
	
	/******** ScrollViewListener interface methods ********/
	@Override
	public void onScrollChanged(ListenableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) 
	{
		View view = scrollView.getChildAt(0);
		// diff is the largest scroll offset: content 1200 px wide in a 1080 px scroller gives 120,
		// the point where the right arrow hides.
		int diff = view.getWidth() - scrollView.getWidth();
		
		if (view.getWidth() > scrollView.getWidth()) // Don't do anything if you can't scroll
		{
			if(x == 0)
			{
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			}
			else if(x == diff)
			{
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
			}
			else
			{
				_navArrowLeft.setVisibility(View.VISIBLE);
				_navArrowRight.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same as selectHome(true), so the fallback path also notifies the listener.
	 */
	public void selectHome(){ this.selectHome(true); }
	
	public void selectHome(boolean invokeListener)
	{
		for(int i = 0; i < _items.size(); i++)
		{
			NavigationItem item = _items.get(i);
			
			// When a HOMELISTEN item exists it is highlighted and the method returns without
			// calling the listener, whatever invokeListener says.
			if(item.getType() == NavigationItem.NavigationType.HOMELISTEN)
			{
				if(_currentSelection != i)
				{
					updateSelection(i);
				}
				return;
			}
		}
		
		// Default is to use first navigation item if HOMELISTEN can't be found
		if(_currentSelection != 0)
		{
			updateSelection(0);
		}
		
		// Only the fallback path notifies the listener, always with the first item.
		if(invokeListener)
		{
			_listener.onNavigationItemSelected(_items.get(0), false);
		}
	}
	
	private void updateNavButtons()
	{
		_infoValue = null;
		
		// For those without a UI, look for the information page and set the link to open
		if(_noUi)
		{
			if(_items == null || _items.size() == 0)
			{
				return;
			}

			for(NavigationItem item : _items)
			{
				if(item.getType() == NavigationItem.NavigationType.OPENINFOPG)
				{
					_infoValue = item.getValue();
				}
			}
		}
		else
		{
			// Old columns are removed first so that a repeated load does not add a second set.
			_navButtonsLayout.removeAllViews();
			
			if(_items == null || _items.size() == 0)
			{
				_navArrowLeft.setVisibility(View.INVISIBLE);
				_navArrowRight.setVisibility(View.INVISIBLE);
				return;
			}
			
			// Counts the items that get no column, so that the fit test below uses only visible
			// buttons.
			int extraItems = 0;

			for(NavigationItem nav : _items)
			{
				if(nav.getType() == NavigationItem.NavigationType.BACKGROUNDPLACE ||
						(nav.getType() == NavigationItem.NavigationType.ALARM_LDR && nav.getValue().startsWith("hidden|")))
				{
					// Count items that get no button
					extraItems++;
				}
			}
			
			Activity activity = getActivity();
			Resources res = getResources();
			String packageName = activity.getPackageName();
			
		    DisplayMetrics metrics = new DisplayMetrics();
		    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    
		    // Screen width in whole inches picks the count: 1080 px at 480 dpi is 2 inches, which
		    // gives 5 slots; 2560 px at 320 dpi is 8, which gives 8*7/5 = 11.
		    int maxItems = (metrics.widthPixels / metrics.densityDpi) <= 4 ? 5 : (((metrics.widthPixels / metrics.densityDpi) * 7) / 5);
		    
		    // If every visible button fits, the slots shrink to that count so the buttons share
		    // the full width and no arrows show; otherwise only the right arrow shows at scroll
		    // start.
		    if(_items.size() - extraItems <= maxItems)
		    {
		    	maxItems = _items.size() - extraItems;
		    	
		    	_navArrowLeft.setVisibility(View.INVISIBLE);
		    	_navArrowRight.setVisibility(View.INVISIBLE);
		    }
		    else
		    {
		    	_navArrowLeft.setVisibility(View.INVISIBLE);
		    	_navArrowRight.setVisibility(View.VISIBLE);
		    }
		    
		    // Math.max keeps the division safe when every item is hidden; for example, 1080 px
		    // across 5 slots gives each label a minimum width of 216 px.
		    int width = metrics.widthPixels / Math.max(maxItems, 1);
		    // Converts dp to px with rounding: at density 3.0, 5 dp becomes 15 px and the 41 dp
		    // icon height becomes 123 px.
		    int marginX = (int) (5 * metrics.density + 0.5);
		    int marginY = (int) (2 * metrics.density + 0.5);
		    int imgHeight = (int) (41 * metrics.density + 0.5);
		    
		    // Each kind of view gets its own sequential id range starting from these bases.
		    int textViewId = 5000;
		    int imageButtonId = 6000;
		    int layoutId = 10000;

			for(int i = 0; i < _items.size(); i++)
			{
				LinearLayout layout;
				
				TextView textView;
				ImageButton imageButton;
				NavigationItem item = _items.get(i);

				if(item.getType() == NavigationItem.NavigationType.BACKGROUNDPLACE)
				{
					// Background items get no button
					continue;
				}
				else if(item.getType() == NavigationItem.NavigationType.OPENINFOPG)
				{
					// The information page still gets a button; its value is recorded here, and
					// its button also gets the long-press handler below.
					_infoValue = item.getValue();
				}
				else if(item.getType() == NavigationItem.NavigationType.ALARM_LDR && item.getValue().startsWith("hidden|"))
				{
					// ALARM_LDR items whose value starts with "hidden|" were counted in extraItems
					// and get no column here either.
					continue;
				}
				
				layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				textView =  new TextView(activity);
				textView.setTextColor(Color.WHITE);
				textView.setPadding(marginX, 0, marginX, marginY);
				textView.setMinimumWidth(width);
				// Turns the two-character sequence backslash-n in stored names into a real
				// newline.
				textView.setText(item.getName().replace("\\n", "\n"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				textView.setClickable(false);
				textView.setSingleLine(true);
				textView.setMaxLines(1);
				textView.setId(textViewId++);
				
				imageButton =  new ImageButton(activity);
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageButton.setAdjustViewBounds(true);
				imageButton.setMaxHeight(imgHeight);
				imageButton.setMinimumHeight(imgHeight);
				imageButton.setBackgroundResource(0);
				// The tag is the list index, which onClick and updateSelection read back.
				imageButton.setTag(i);
				imageButton.setOnClickListener(this);
				
				if(item.getType() == NavigationItem.NavigationType.OPENINFOPG)
				{
					imageButton.setOnLongClickListener(this);
				}

				imageButton.setId(imageButtonId++);

				// Items with alternate images fetch them through the image cache; the others look
				// up a drawable by name in this package.
				if(item.shouldUseAlternateImage())
				{
					String imageLink = String.format(Locale.US, "http://appdata.example/app/grabimg.php?app=%d&nav=%s&sel=no", _appId, item.getId());
					
					if(_imageCacheManager == null)
					{
						// Re-acquire the cache manager if it has been lost
						_imageCacheManager = ((IAppFeatureProvider)getActivity()).getImageCacheManager();
					}
					
					if(_imageCacheManager != null)
					{
						_imageCacheManager.loadImage(imageLink, imageButton, DisplayMetrics.DENSITY_MEDIUM);
					}
				}
				else
				{
					String resourceName = item.getImageName();
					if(resourceName != null && resourceName.length() > 0)
					{
						// getIdentifier returns 0 when there is no such drawable, and the button
						// is then left without an image.
						int imageId = res.getIdentifier(resourceName, "drawable", packageName);
						
						if(imageId != 0)
						{
							imageButton.setImageResource(imageId);
						}
					}
				}
				
				layout.addView(imageButton);
				layout.addView(textView);
				layout.setTag(i);	
				layout.setId(layoutId++);
				
				// Keeps the highlight on the current item when the row is rebuilt.
				if(i == _currentSelection)
				{
					layout.setBackgroundResource(R.drawable.navigation_item_background_selected);
				}
				
				_navButtonsLayout.addView(layout);
			}
		}
		
		// Ensure home is selected (posted to run after this pass)
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted rather than called directly, so it runs after onLoadFinished has told the
				// listener that the items are loaded.
				selectHome();
			}
		});
	}

	private void updateSelection(int i)
	{
		if(!_noUi)
		{
			// Repaints only two columns: the newly chosen one and the one matching the old
			// selection.
			for(int j = 0; j < _navButtonsLayout.getChildCount(); j++)
			{
				View view = _navButtonsLayout.getChildAt(j);
				
				int tag = (Integer)view.getTag();
				
				if(tag == i)
				{
					view.setBackgroundResource(R.drawable.navigation_item_background_selected);
				}
				else if(tag == _currentSelection)
				{
					view.setBackgroundResource(0);
				}
			}
		}
		
		// Updated after the loop, because the loop compares against the previous selection.
		_currentSelection = i;
	}
}
