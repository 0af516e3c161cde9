/*
 * Shows a row of score tabs loaded from a feed, above a web view that loads the URL of the
 * selected tab. The host activity supplies the request queue, event tagging and sub-fragment
 * display. onStart queues the feed request, tagged with this fragment, and onStop cancels it. Tabs
 * are built only once both the feed result and the measured row width are known; whichever arrives
 * second triggers the build, which selects and loads the first tab. Links clicked in the page go
 * to the video player activity, an audio app, a sub-fragment or an external app, chosen by URL
 * scheme and file extension.
 */
package com.talvetix.weei;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.datatype.ScoreTab;

import java.util.List;
import java.util.Locale;

/**
 * One instance handles clicks for both arrows and every tab button, and receives both the success
 * and the error callback of the tab feed request.
 */
public class ScoresFragment extends Fragment implements View.OnClickListener, Response.ErrorListener, Response.Listener<List<ScoreTab>> {
    private static final String TAG = ScoresFragment.class.getSimpleName();

    /**
     * Stays -1 until the first layout is measured; updateScoreTabs does nothing while this is zero
     * or less.
     */
    private int _tabsWidth          = -1;
    private int _defaultTabWidth;
    private int _tabSpacing;
    private float _tabTextSize;

    private View                  _progress;
    private WebView               _webView;
    private IAppFeatureProvider   _provider;
    private LayoutInflater        _inflater;
    private HorizontalScrollView  _tabScroller;
    private LinearLayout          _tabContainer;
    private ImageButton           _leftArrow;
    private ImageButton           _rightArrow;
    /**
     * Holds the last non-empty feed result, so the layout listener can build the tabs if the
     * response arrived before the first layout.
     */
    private List<ScoreTab>        _scoreTabs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement IAppFeatureProvider; the cast failure is rethrown with a message
        // naming the activity.
        try {
            _provider = (IAppFeatureProvider) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
        }

        // Kept so makeTabButton can inflate tab buttons later, outside onCreateView.
        _inflater = activity.getLayoutInflater();
    }

    @SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_scores, container, false);

        // Pixel sizes read once here and used by updateScoreTabs; text size stays a float in
        // pixels, so makeTabButton applies it with COMPLEX_UNIT_PX.
        _defaultTabWidth = getResources().getDimensionPixelSize(R.dimen.scores_tab_default_width);
        _tabSpacing = getResources().getDimensionPixelSize(R.dimen.scores_tab_spacing);
        _tabTextSize = getResources().getDimension(R.dimen.tab_text_size);
        Log.d(TAG, "Got Tab Text Size: "+_tabTextSize);

        _progress = fragView.findViewById(R.id.scoresProgress);

        _leftArrow = (ImageButton) fragView.findViewById(R.id.scoresLeftButton);
        _leftArrow.setOnClickListener(this);
        _leftArrow.setSoundEffectsEnabled(false);

        _rightArrow = (ImageButton) fragView.findViewById(R.id.scoresRightButton);
        _rightArrow.setOnClickListener(this);
        _rightArrow.setSoundEffectsEnabled(false);

        _tabScroller = (HorizontalScrollView) fragView.findViewById(R.id.scoresTabScroller);
        _tabContainer = (LinearLayout) fragView.findViewById(R.id.scoresTabContainer);
        _tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout()
            {
                // The width of the parent is measured, not the tab row itself. The listener is
                // removed at once, so this is measured only on the first layout. Tabs that arrived
                // before it are built now.
                _tabsWidth = ((View)_tabContainer.getParent()).getWidth();
                if (_scoreTabs != null)
                    updateScoreTabs();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    _tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    _tabContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        _webView = (WebView)fragView.findViewById(R.id.scoresWebView);
        // The transparent background is applied again each time a page finishes loading.
        _webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _progress.setVisibility(View.INVISIBLE);
                _webView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                _progress.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "http" prefix also matches https. Video links open the video player
                // activity. Audio links go to any app that handles the normalized type, and are
                // swallowed if none does. Other http links open in a ScoresWebFragment through the
                // provider. Any other scheme goes to an app that resolves it. Every branch returns
                // true, so this web view itself only shows the tab URLs passed to loadUrl by
                // update.
                if(url.toLowerCase(Locale.US).startsWith("http")) {
                    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                    if(mimeType != null) {
                        if(mimeType.startsWith("video/")) {
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } else if(mimeType.startsWith("audio/")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                            // Checking resolveActivity first keeps startActivity from throwing
                            // ActivityNotFoundException when no installed app handles the intent.
                            if(intent.resolveActivity(getActivity().getPackageManager()) != null)
                                startActivity(intent);
                            return true;
                        }
                    }

                    _provider.showSubFragment(ScoresWebFragment.newInstance(url), "scores web");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if(intent.resolveActivity(getActivity().getPackageManager()) != null)
                        startActivity(intent);
                }
                return true;
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Added once: when the view is created again, the child manager brings the scroller back.
        if (getChildFragmentManager().findFragmentByTag("scores") == null)
            getChildFragmentManager().beginTransaction().add(R.id.scoresScoresContainer, new ScoreViewFragment(), "scores").commit();

        // Adds the refresh item that onOptionsItemSelected handles.
        setHasOptionsMenu(true);
        return fragView;
    }

    @Override
    public void onStart() {
        super.onStart();

        _progress.setVisibility(View.VISIBLE);
        // The feed URL comes from a string resource, and this fragment is both listeners, so the
        // response goes to onResponse and failures to onErrorResponse.
        ScoreTab.ScoreTabRequest request = new ScoreTab.ScoreTabRequest(getString(R.string.settings_score_tab_feed), this, this);
        // The tag lets onStop cancel this fragment's requests with cancelAll(this).
        request.setTag(this);
        _provider.getRequestQueue().add(request);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling pending requests stops a feed callback from rebuilding tabs after the
        // fragment has stopped.
        _provider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_refresh) {
            // Reloads the selected tab's URL; with no tabs built, getSelectedTabView returns null
            // and update does nothing.
            update(getSelectedTabView());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Arrows page-scroll the tab row. Any other view with a String tag is taken as a tab
        // button, since makeTabButton stores the tab URL as its tag.
        switch(view.getId()) {
            case R.id.scoresRightButton:
                _tabScroller.pageScroll(View.FOCUS_RIGHT);
                return;
            case R.id.scoresLeftButton:
                _tabScroller.pageScroll(View.FOCUS_LEFT);
                return;
            default: {
                if(view.getTag() instanceof String)
                    selectTabView(view);
            }
            break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e(TAG, "Error loading feed: " + volleyError.getMessage(), volleyError);
        _progress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResponse(List<ScoreTab> scoreTabs) {
        _progress.setVisibility(View.INVISIBLE);
        // A null or empty result is ignored, so the tabs already shown and the cached list stay as
        // they were.
        if(scoreTabs != null && scoreTabs.size() > 0) {
            _scoreTabs = scoreTabs;
            updateScoreTabs();
        }
    }

    /**
     * Removes and rebuilds every tab button from _scoreTabs, sizes them to the measured row width,
     * then selects and loads the first tab without tagging an event.
     */
    private void updateScoreTabs() {
        Log.d(TAG, _scoreTabs.size()+" items for "+_tabsWidth+" pixels");
        if(_scoreTabs == null || _tabsWidth <= 0 || _scoreTabs.size() == 0)
            return;

        _tabContainer.removeAllViews();

        // Example with spacing 8 and default width 100: max is 116. For a row of 500, numTabs is
        // floor(500/116) = 4 and width is 500/4 - 16 = 109. Four tabs need 464, so fill is true.
        // Five tabs need 580, so each gets width 109 plus 16 of margin, exactly four to a screen.
        final int max = _tabSpacing * 2 + _defaultTabWidth;
        int numTabs = (int)Math.floor((double)_tabsWidth / max);
        int width = (_tabsWidth / numTabs) - (_tabSpacing * 2);
        // All tabs fit side by side: stretch them evenly and hide the scroll arrows
        boolean fill = _scoreTabs.size() * max <= _tabsWidth;

        LinearLayout.LayoutParams lp;
        for(ScoreTab item : _scoreTabs) {
            // In fill mode a zero width with weight 1 splits the row evenly; otherwise every tab
            // takes the fixed computed width.
            if(fill)
                lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            else
                lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            lp.rightMargin  = lp.leftMargin = _tabSpacing;
            _tabContainer.addView(makeTabButton(item), lp);
        }

        _leftArrow.setVisibility(fill ? View.INVISIBLE : View.VISIBLE);
        _rightArrow.setVisibility(fill ? View.INVISIBLE : View.VISIBLE);

        View v = _tabContainer.getChildAt(0);
        v.setSelected(true);
        update(v);
    }

    /**
     * Inflated without a parent, so the layout params come from addView in updateScoreTabs; the
     * tag holds the URL read by update and onClick.
     */
    private Button makeTabButton(ScoreTab tab) {
        Button result = (Button)_inflater.inflate(R.layout.sport_list_item, null);
        result.setText(tab.getTitle());
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, _tabTextSize);
        result.setTag(tab.getUrl());
        result.setOnClickListener(this);
        return result;
    }

    private void selectTabView(View view) {
        // The event is tagged only when a different tab is chosen; tapping the selected tab again
        // just reloads its page.
        if(!view.isSelected()) {
            _provider.tagEvent(R.string.localytics_scores, R.string.quantcast_scores, ((TextView)view).getText().toString(), null);
        }

        for(int i = 0; i < _tabContainer.getChildCount(); i++) {
            _tabContainer.getChildAt(i).setSelected(false);
        }
        view.setSelected(true);
        update(view);
    }

    /**
     * Returns the first selected child, or null when the row is empty or nothing is selected.
     */
    private View getSelectedTabView() {
        for(int i = 0; i < _tabContainer.getChildCount(); i++) {
            View v = _tabContainer.getChildAt(i);
            if(v.isSelected())
                return v;
        }
        return null;
    }

    private void update(View v) {
        if(v == null)
            return;
        _webView.loadUrl((String) v.getTag());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String type) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Intent.normalizeMimeType(type);
        }

        if(type == null) {
            return null;
        }

        type = type.trim().toLowerCase(Locale.US);

        final int semicolonIndex = type.indexOf(';');

        if(semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }

        return type;
    }
}
