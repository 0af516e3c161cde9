/*
 * Shows a one-line sports ticker: a loader fetches a list of ticker items from the feed named in
 * the fragment arguments, and each item in turn is written into a scrolling text view under its
 * sport title. The fragment is both the loader callback and the scroll listener, so onLoadFinished
 * shows the first item and each finished scroll shows the next. The list and the index of the next
 * item are shared fields. When the index runs past the end, the loader is restarted to refresh the
 * data and the index wraps to zero. Finished games are drawn with the winner in a highlight color.
 */
package com.talvetix.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetix.datatype.TickerItem;
import com.talvetix.view.ScrollingTextView;
import com.talvetix.weei.R;

import java.util.List;

public class TickerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<TickerItem>>, ScrollingTextView.ScrollingTextViewListener
{
    /**
     * Feed address from the "tickerFeed" argument; the loader is created with it, so it must be
     * set before initLoader runs.
     */
    private String _dataLink;
    /**
     * Latest list delivered by the loader; null until the first load finishes, and showNextItem
     * does nothing while it is null or empty.
     */
    private List<TickerItem> _tickerItems;
    /**
     * Index of the item to show next, not the one on screen: showNextItem reads it and then
     * increments it.
     */
    private int _tickerIndex;
    private TextView _sportTitle;
    private ScrollingTextView _theTicker;
    /**
     * Read in onCreateView before any item is shown, because makeHighlighted uses it to color the
     * winner of a finished game.
     */
    private int _highlightColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        _highlightColor = getResources().getColor(R.color.ticker_highlight_text);

        final View rootView = inflater.inflate(R.layout.fragment_ticker, container, false);
        _sportTitle = (TextView) rootView.findViewById(R.id.tickerTitle);
        _theTicker = (ScrollingTextView) rootView.findViewById(R.id.tickerTicker);
        // Registering this fragment as listener is what drives the rotation: each onScrollFinished
        // call shows the next item.
        _theTicker.setListener(this);

        // The ticker is made at least as wide as the display in pixels, taken from the activity's
        // default display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        _theTicker.setMinimumWidth(displayMetrics.widthPixels);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must not be null here. Without a non-empty feed the loader is never
        // started, so the title and ticker stay as inflated.
        _dataLink = getArguments().getString("tickerFeed");
        if(_dataLink != null && _dataLink.length() > 0)
        {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<TickerItem>> onCreateLoader(int id, Bundle args)
    {
        return new TickerItem.TickerItemLoader(getActivity(), _dataLink);
    }

    @Override
    public void onLoadFinished(Loader<List<TickerItem>> loader, List<TickerItem> data)
    {
        // A fresh list, including one from the restart in showNextItem, replaces the old one and
        // the rotation starts again from item 0.
        _tickerItems = data;
        _tickerIndex = 0;

        showNextItem();
    }

    /**
     * Nothing is released here, so _tickerItems still holds the last delivered list.
     */
    @Override
    public void onLoaderReset(Loader<List<TickerItem>> loader)
    {
    }

    @Override
    public void onScrollFinished(ScrollingTextView scrollingTextView)
    {
        showNextItem();
    }

    /**
     * Writes the item at _tickerIndex into the title and ticker and advances the index. The text
     * has three forms chosen by status: "Pre-Game" shows the matchup with time and date, a status
     * starting with "Final" shows scores with the winner highlighted, and anything else shows
     * scores with the time.
     */
    private void showNextItem()
    {
        if(_tickerItems != null && _tickerItems.size() > 0)
        {
            // Wrap-around: with 3 items, the call after item 2 sees index 3, asks for new data and
            // shows item 0 of the list still held; when the new data arrives, onLoadFinished shows
            // its item 0 again.
            if(_tickerIndex >= _tickerItems.size())
            {
                // force reload of data so we can display an update
                getLoaderManager().restartLoader(0, null, this);

                // start over from the first item
                _tickerIndex = 0;
            }

            TickerItem item = _tickerItems.get(_tickerIndex++);
            _sportTitle.setText(item.getSportTitle());

            String status = item.getStatus();
            // The constant comes first so a null status skips this branch without a
            // NullPointerException.
            if("Pre-Game".equals(status))
            {
                _theTicker.setText(item.getVisitingTeamName() + " at " + item.getHomeTeamName() + " " + item.getTime()
                    + " " + item.getDate());
            }
            else if(status != null && status.startsWith("Final"))
            {
                // we have a finished game, highlight the winner
                boolean isHomeWin = true;
                try
                {
                    // Example: home "21", visiting "14" gives true. A tie such as 3 to 3 gives
                    // false, so the visiting side is highlighted.
                    isHomeWin = Integer.valueOf(item.getHomeTeamScore()) > Integer.valueOf(item.getVisitingTeamScore());
                }
                catch(NumberFormatException nfe)
                {
                    // non-numeric scores keep the home team highlighted
                }

                SpannableStringBuilder builder = new SpannableStringBuilder();
                // Home win: the visiting name and score stay plain and the home name, score and
                // "Final" are highlighted as one span.
                if(isHomeWin)
                {
                    builder.append(item.getVisitingTeamName())
                            .append(" ")
                            .append(item.getVisitingTeamScore())
                            .append(" ")
                            .append(makeHighlighted(item.getHomeTeamName() + " " + item.getHomeTeamScore() + " Final"));
                }
                else
                {
                    // Visiting win: the visiting name and score are highlighted, the home side
                    // stays plain, and "Final" is highlighted on its own.
                    builder.append(makeHighlighted(item.getVisitingTeamName() + " "
                            + item.getVisitingTeamScore()))
                            .append(" ")
                            .append(item.getHomeTeamName())
                            .append(" ")
                            .append(item.getHomeTeamScore())
                            .append(" ")
                            .append(makeHighlighted("Final"));
                }
                _theTicker.setText(builder);
            }
            else
            {
                // Games that are neither pre-game nor final, e.g. "Away 2 Home 1 7:05", show the
                // current scores followed by the time.
                _theTicker.setText(item.getVisitingTeamName() + " " + item.getVisitingTeamScore() + " "
                     + item.getHomeTeamName() + " " + item.getHomeTeamScore() + " " + item.getTime());
            }
        }
    }

    /**
     * Wraps the whole string in one foreground color span. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * appended before or after it by the builder from taking the color.
     */
    private Spanned makeHighlighted(String subject)
    {
        Spannable spannable = new SpannableString(subject);
        spannable.setSpan(new ForegroundColorSpan(_highlightColor), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
