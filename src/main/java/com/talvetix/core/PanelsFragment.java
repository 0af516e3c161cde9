/*
 * Shows a pager of image panels with a row of dot indicators and an automatic advance to the next
 * page every ten seconds. onCreateView finds the views, onActivityCreated reads the arguments,
 * attaches the adapter and starts the loader, and onLoadFinished gives the loaded list to the
 * adapter, rebuilds the dots and schedules rotation. Each page is a child ImagePanelFragment that
 * loads its image, turns the panel's link into a click action, and reports its scaled width back,
 * so the pager container widens to the widest panel. The adapter can put a main panel before the
 * loaded panels.
 */
package com.talvetix.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetix.activity.WebActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.datatype.ImagePanel;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.weei.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PanelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ImagePanel>>, ViewPager.OnPageChangeListener {
	
    /**
     * Argument keys.
     */
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_PANEL_LINK = "panelLink";
    private static final String KEY_MAIN_PANEL_RESOURCE = "mainPanelResource";
    private static final String KEY_MAIN_PANEL_ONLY_WHEN_EMPTY = "mainPanelOnlyWhenEmpty";
    
    /**
     * Milliseconds to wait before auto-advancing to next panel.
     */
    private static final long ROTATE_MS = 10000;

    /**
     * App ID of app that holds panel list.
     */
    private int _appId = 0;
    
    /**
     * Url of app panels feed.
     */
    private String _appPanelsLink;
    
    /**
     * Resource ID of main panel image, or 0 if none.
     */
    private int _mainPanelResource;
    
    /**
     * Dot container from layout.
     */
    private LinearLayout _dotContainer;
    
    /**
     * Image pager from layout.
     */
    private ViewPager _viewPager;
    
    /**
     * Image pager adapter.
     */
    private ImagePanelPagerAdapter _adapter;
    
    /**
     * Pager container for setting final width.
     */
    private View _pagerContainer;
    
    /**
     * Adjusted width of all panels.
     */
    private int _adjustedWidth = 0;
    
    /**
     * Dot margin size.
     */
    private int _dotMargin = 0;
    
    /**
     * Five density-independent pixels converted to physical pixels and used as the left and right
     * padding of each dot; it holds 5 only until onActivityCreated recomputes it.
     */
    private int _fiveDp = 5;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_panels, container, false);
		_dotContainer = (LinearLayout)view.findViewById(R.id.panelsDotContainer);
		_pagerContainer = view.findViewById(R.id.panelsPagerContainer);
		_viewPager = (ViewPager)view.findViewById(R.id.panelsPager);
		_viewPager.setOnPageChangeListener(this);
		// Keeps pages up to four positions on each side of the current one alive, so their
		// fragments are not torn down when swiped away.
		_viewPager.setOffscreenPageLimit(4);
    	return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean mainPanelOnlyWhenEmpty = false;
		
		// With no arguments every field keeps its default (app ID 0, null link, resource 0, flag
		// false), so the loader is then built from the app ID.
		Bundle args = getArguments();
		if (args != null) {
			_appId = args.getInt(KEY_APP_ID);
			_appPanelsLink = args.getString(KEY_PANEL_LINK);
			_mainPanelResource = args.getInt(KEY_MAIN_PANEL_RESOURCE);
			mainPanelOnlyWhenEmpty = args.getBoolean(KEY_MAIN_PANEL_ONLY_WHEN_EMPTY);
		}
		
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Rounds to the nearest pixel, e.g. density 1.5 gives 7.5 + 0.5 = 8, and density 2.0 gives
		// 10.5, truncated to 10.
		_fiveDp = (int)(5 * metrics.density + 0.5);
		
		// Uses the child fragment manager so each page fragment has this fragment as its parent,
		// which ImagePanelFragment.setImageWidth relies on.
		_adapter = new ImagePanelPagerAdapter(this.getChildFragmentManager(), this._mainPanelResource, mainPanelOnlyWhenEmpty);
		_viewPager.setAdapter(_adapter);
		
		// initLoader with ID 0 reuses an existing loader of that ID, so after recreation
		// onLoadFinished can be delivered the already loaded list without a new load.
		getLoaderManager().initLoader(0, null, this);
	}
	
	private Handler _handler = new Handler();
	/**
	 * Advances one page and wraps from the last to the first, e.g. with count 3 and current item 2
	 * the next item is 3, which is reset to 0. It never reposts itself: the page change calls
	 * onPageSelected, and that method schedules the next run.
	 */
	private Runnable _panelRotater = new Runnable() {
		@Override
		public void run() {
			// onResume and onLoadFinished can both post this runnable, so the first run removes
			// any other pending copy and only one rotation happens per delay.
			_handler.removeCallbacks(this);
			int count = _adapter.getCount();
			if (count > 0) {
				int item = _viewPager.getCurrentItem() + 1;
				if (item >= count)
					item = 0;
				_viewPager.setCurrentItem(item, true);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		_handler.postDelayed(_panelRotater, ROTATE_MS);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes every pending run so pages do not rotate while the fragment is paused; onResume
		// schedules a fresh one.
		_handler.removeCallbacks(_panelRotater);
	}

	@Override
	public Loader<List<ImagePanel>> onCreateLoader(int id, Bundle args) {
		// A null or empty feed link makes the loader fetch panels by app ID; otherwise it loads
		// from the link.
		if (_appPanelsLink == null || _appPanelsLink.length() == 0)
			return new ImagePanel.ImagePanelLoader(this.getActivity(), this._appId);
		else
			return new ImagePanel.ImagePanelLoader(this.getActivity(), _appPanelsLink);
	}
	
	@Override
	public void onLoadFinished(Loader<List<ImagePanel>> loader, List<ImagePanel> data) {
		_adapter.setData(data);
		// Runs after setData so the dot count includes the main panel when the adapter shows one.
		updateDots();
		_handler.postDelayed(_panelRotater, ROTATE_MS);
	}

	@Override
	public void onLoaderReset(Loader<List<ImagePanel>> loader) {
		_adapter.clear();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Restarts the delay on every selection, whether it came from a swipe or from the rotater,
		// so each page stays visible for the full ROTATE_MS.
		_handler.removeCallbacks(_panelRotater);
		_handler.postDelayed(_panelRotater, ROTATE_MS);
		selectDot(position);
	}
	
	/**
	 * The width only grows: reports of 600, 480 and 720 set the container to 600 and then 720, and
	 * 480 is ignored. The layout is requested on the container's parent so the new width is
	 * applied.
	 */
	private void registerImagePanelWidth(int width) {
		if (width > _adjustedWidth) {
			_adjustedWidth = width;
			_pagerContainer.getLayoutParams().width = width;
			_pagerContainer.getParent().requestLayout();
		}
	}
	
	/**
	 * Reuses the existing dot views and adds or removes them at the end until they match the page
	 * count. For example, 2 dots and 5 pages add 3 dots, while 5 dots and 2 pages remove indices
	 * 4, 3 and 2. The first dot is then lit.
	 */
	private void updateDots() {
		int dots = _adapter.getCount();
		int dotCount = _dotContainer.getChildCount();
		while (dotCount < dots) {
			_dotContainer.addView(makeDotView());
			dotCount++;
		}
		while (dotCount > dots) {
			_dotContainer.removeViewAt(--dotCount);
		}
		selectDot(0);
	}
	
	/**
	 * Lights the dot at the given position and turns every other dot off; a position outside the
	 * dots turns all of them off.
	 */
	private void selectDot(int position) {
		int dots = _dotContainer.getChildCount();
		ImageView dot;
		for (int i = 0; i < dots; i++) {
			dot = (ImageView)_dotContainer.getChildAt(i);
			dot.setImageResource(position == i ? R.drawable.panels_dot_on : R.drawable.panels_dot_off);
		}
	}
	
	private ImageView makeDotView() {
		ImageView dot = new ImageView(this.getActivity());
		dot.setImageResource(R.drawable.panels_dot_off);
		dot.setPadding(this._fiveDp, 0, this._fiveDp, 0);
		return dot;
	}

	/**
	 * Pager adapter supplying one fragment per image panel.
	 */
	public static class ImagePanelPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Is the adapter data-bound?
		 */
		private boolean _isDataSet = false;
		
		/**
		 * Array of panels.
		 */
		private ArrayList<ImagePanel> _panels = new ArrayList<ImagePanel>();
		
		/**
		 * Resource ID of main panel.
		 */
		private int _mainPanelResource;
		
		/**
		 * High density image link for main panel.
		 */
		private String _mainPanelHighDensityImageLink;
		
		/**
		 * Normal density image link for main panel.
		 */
		private String _mainPanelNormalDensityImageLink;
		
		/**
		 * Should the main panel be used only when there are no panels to display?
		 */
		private boolean _useMainPanelOnlyWhenEmpty;
		
		private ImagePanelFragment _mainPanel;
				
		public ImagePanelPagerAdapter(FragmentManager fm, int mainPanelResource, boolean useMainPanelOnlyWhenEmpty) {
			super(fm);
			_mainPanelResource = mainPanelResource;
			_useMainPanelOnlyWhenEmpty = useMainPanelOnlyWhenEmpty;
		}
		
		/**
		 * Marks the adapter as bound; until this first call getCount returns 0 and getItem returns
		 * null. A null list counts as no panels.
		 */
		public void setData(List<ImagePanel> data) {
			_isDataSet = true;
			_panels.clear();
			if (data != null)
				_panels.addAll(data);
			notifyDataSetChanged();
		}
		
		public void clear() {
			_panels.clear();
			_mainPanel = null;
			notifyDataSetChanged();
		}

		/**
		 * When the main panel is shown it takes page 0 and every loaded panel moves up by one. For
		 * example, with a main panel and 3 panels the count is 4 and page 2 shows panel index 1. A
		 * page past the end of the list, or any page before setData, gives null.
		 */
		@Override
		public Fragment getItem(int position) {
			ImagePanelFragment frag = null;

			if (_isDataSet) {
				int actualPosition = position;
				
				// Handle main panel.
				if ((!_useMainPanelOnlyWhenEmpty || _panels == null || _panels.size() == 0) &&
					_mainPanelResource != 0) {
					if (actualPosition == 0) {
						frag = new ImagePanelFragment();
						Bundle args = new Bundle(2);
						// A positive value is a drawable resource; a negative nonzero value makes
						// the fragment load the two density-specific links instead.
						if (_mainPanelResource > 0)
							args.putInt("imageResource", _mainPanelResource);
						else {
							args.putString("highDensityImageLink", _mainPanelHighDensityImageLink);
							args.putString("normalDensityImageLink", _mainPanelNormalDensityImageLink);
						}
						frag.setArguments(args);
						_mainPanel = frag;
						return frag;
					}
					else
						actualPosition -= 1;
				}
				
				if (_panels.size() > actualPosition) {
					frag = new ImagePanelFragment();
					Bundle args = new Bundle(1);
					args.putParcelable("imagePanel", _panels.get(actualPosition));
					frag.setArguments(args);
				}
			}

			return frag;
		}

		/**
		 * The main panel counts only after data is set, when its resource is nonzero, and when the
		 * flag is off or the list is empty. With a resource set and 3 panels the count is 3 if the
		 * flag is on and 4 if it is off; with the flag on and no panels it is 1.
		 */
		@Override
		public int getCount() {
			// If appropriate, use main panel.
			int mainPanels = ((_isDataSet && (!_useMainPanelOnlyWhenEmpty || _panels == null || _panels.size() == 0)) && (_mainPanelResource != 0)) ? 1 : 0;

			if (_panels != null)
				return mainPanels + _panels.size();
			
			return mainPanels;
        }
	}

	/**
	 * Fragment showing a single image panel.
	 */
	public static class ImagePanelFragment extends Fragment {

		/**
		 * Stays null on the main-panel page, which gets its image from the resource or links in
		 * its arguments instead.
		 */
		private ImagePanel _imagePanel;
		
		ImageCacheManager _imageCacheManager;
		
		ImageView _imageView;
		
		/**
		 * Last width reported to the parent, 0 until the first layout with a sized drawable.
		 */
		private int _imageWidth = 0;

		private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				// The host activity must implement IAppFeatureProvider; a failed cast is thrown
				// again with a message naming the activity.
				this._imageCacheManager = ((IAppFeatureProvider)activity).getImageCacheManager();
			}
			catch (ClassCastException ex) {
				throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
			}
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) { 
			View view = inflater.inflate(R.layout.panels_image, container, false);
			_imageView = (ImageView)view.findViewById(R.id.panelsImage);
			
			final View viewForListener = view;
			
			// Computes the drawable's width when scaled to fit inside the view. For a 400x200
			// drawable in a 300x300 view the view ratio 1 is greater than 0.5, so the scale is
			// 300/400 = 0.75 and the width is 300. A 200x400 drawable is scaled by 300/400 and
			// gives a width of 150.
			_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Drawable drawable = _imageView.getDrawable();
					if (drawable != null) {
						int drawableHeight = drawable.getIntrinsicHeight();
						int drawableWidth = drawable.getIntrinsicWidth();
						// Skips drawables whose intrinsic width is 1 or less, including -1 for a
						// drawable with no intrinsic size, which also avoids dividing by zero.
						if (drawableWidth > 1) {
							float drawableRatio = (float)drawableHeight / drawableWidth;
							int viewHeight = viewForListener.getHeight();
							int viewWidth = viewForListener.getWidth();
							float viewRatio = (float)viewHeight / viewWidth;
							float scale = viewRatio > drawableRatio ? (float)viewWidth / drawableWidth : (float)viewHeight / drawableHeight;
							int scaledWidth = (int)(drawableWidth * scale + 0.5);
							// The listener runs on every layout until onDestroyView removes it;
							// setImageWidth ignores repeated values.
							setImageWidth(scaledWidth);
						}
					}
				}
			};
			view.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);
			
			Bundle args = this.getArguments();
			
			// getItem sets arguments on every fragment it creates, so args is not null here.
			_imagePanel = args.getParcelable("imagePanel");

			if (_imagePanel != null) {
				// Read panel properties.
				if (_imageCacheManager != null)
					_imageCacheManager.loadImage(_imagePanel.getImageUrl(), _imageView);
				
				final String linkUrl = _imagePanel.getLinkUrl();
				
				if (linkUrl != null && linkUrl.length() > 0) {
					// Lower-casing with Locale.US keeps the scheme checks independent of the
					// device's default locale.
					String lowerLink = linkUrl.toLowerCase(Locale.US);
					String includedIntentAction = null;
					// tel: links open the dialer and sms: or smsto: links open a messaging
					// composer; any other link is treated as a web address.
					if (lowerLink.startsWith("tel:")) {
						includedIntentAction = Intent.ACTION_DIAL;
					}
					else if (lowerLink.startsWith("sms:") || lowerLink.startsWith("smsto:")) {
						includedIntentAction = Intent.ACTION_SENDTO;
					}

					if (includedIntentAction != null) {
						final String intentAction = includedIntentAction;
						_imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The event is tagged before the start attempt. If no app handles
								// the dial or send intent, the failure is logged and an alert
								// showing the link is displayed instead.
								try {
									((IAppFeatureProvider)getActivity()).tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));
									startActivity(new Intent(intentAction, Uri.parse(linkUrl)));
								}
								catch (ActivityNotFoundException ex) {
									Log.w(ImagePanelFragment.class.getSimpleName(), "Activity not found for ACTION_SENDTO: " + linkUrl);
									AlertDialogFragment.newInstance(linkUrl, getString(R.string.panel_no_phone_messaging), false)
										.show(getChildFragmentManager(), "alert");
								}
							}
						});
					}
					else {
						final String fixedLink = lowerLink.startsWith("http") ? linkUrl : "http://" + linkUrl;
						// The panel decides whether a tap hands the link to an outside handler
						// with ACTION_VIEW or opens it in the app's WebActivity through the "link"
						// extra.
						if (_imagePanel.openLinkOutsideOfApp()) {
							_imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((IAppFeatureProvider)getActivity()).tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fixedLink)));
								}
							});
						}
						else {
							_imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									((IAppFeatureProvider)getActivity()).tagEvent(R.string.localytics_panel, String.valueOf(_imagePanel.getPanelIndex()));
									startActivity(new Intent(getActivity(), WebActivity.class).putExtra("link", fixedLink));
								}
							});
						}
					}
				}
			}
			else {
				// A positive resource ID is shown directly. Otherwise the high-density link is
				// tried first and the normal-density link is used only if that load returns no
				// drawable, or alone when there is no high-density link.
				int res = args.getInt("imageResource");
				if (res > 0) {
					_imageView.setImageResource(res);
				}
				else if (_imageCacheManager != null) {
					final String highLink = args.getString("highDensityImageLink");
					final String normalLink = args.getString("normalDensityImageLink");
					if (highLink != null) {	
						_imageCacheManager.loadImage(highLink, _imageView, new ImageCacheManager.ImageCacheLoadListener() {
							@Override
							public void onImageLoaded(BitmapDrawable drawable) {
								if (drawable == null && normalLink != null)
									_imageCacheManager.loadImage(normalLink, _imageView);
							}
						});
					}
					else if (normalLink != null)
						_imageCacheManager.loadImage(normalLink, _imageView);
				}
			}
			
			return view;
		}

		@Override
		public void onDestroyView() {
			// Removes the listener registered in onCreateView so it stops firing for this view
			// once the view is destroyed.
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(_layoutListener);
			super.onDestroyView();
		}

		/**
		 * Reports only changed widths, because the layout listener fires on every layout. The
		 * parent cast requires this fragment to be hosted as a child of PanelsFragment.
		 */
		private void setImageWidth(int imageWidth) {
			if (imageWidth != _imageWidth) {
				_imageWidth = imageWidth;
				((PanelsFragment)getParentFragment()).registerImagePanelWidth(imageWidth);
			}
		}
	}
}
