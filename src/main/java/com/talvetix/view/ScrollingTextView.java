package com.talvetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * TextView that scrolls like a teletype message or stock market board.
 */
public class ScrollingTextView extends TextView implements Runnable
{
    /**
     * Scroller that handles the scrolling timing and movement.
     */
    private Scroller _scroller;
    /**
     * Speed, in milliseconds per pixel, at which to scroll the view.
     */
    private float _speed;
    /**
     * Whether the scrolling text view should scroll constantly (default) or just once.
     */
    private boolean _continuousScrolling;
    /**
     * Listener that reports when events occur with the scrolling text view.
     */
    private ScrollingTextViewListener _listener;

    /**
     * Initializes the scrolling text view.
     * @param context Context used to create the scroller.
     */
    private void initializeScrollingTextView(Context context)
    {
        // 15 ms per pixel: scrolling 600 pixels takes 9000 ms.
        _speed = 15;
        _continuousScrolling = true;
        _scroller = new Scroller(context, new LinearInterpolator());
        // Hands the scroller to TextView, whose scroll position then follows it.
        setScroller(_scroller);
    }

    public ScrollingTextView(Context context)
    {
        super(context);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        initializeScrollingTextView(context);
    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attributes, int defStyle)
    {
        super(context, attributes, defStyle);
        initializeScrollingTextView(context);
    }

    /**
     * Sets the listener that reports when events occur with the scrolling text view.
     * @param listener Listener that reports when events occur with the scrolling text view.
     */
    public void setListener(ScrollingTextViewListener listener)
    {
        _listener = listener;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // A new scroll starts only when none is running, so a relayout does not restart the text
        // mid-scroll.
        if (_scroller.isFinished())
        {
            scroll();
        }
    }

    /**
     * The actual scrolling logic that calculates the distance to scroll by and for how long.
     */
    private void scroll()
    {
        int viewWidth;
        int viewPaddedWidth;
        int textWidth;
        int startXPosition;
        int distance;
        int duration;

        viewWidth = getWidth();
        viewPaddedWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        textWidth = (int) getPaint().measureText(getText().toString());

        // Starting one padded width to the left puts the text just past the right edge. Example:
        // padded width 400 and text 800 give distance 1200 and duration 18000 ms.
        startXPosition = -viewPaddedWidth;
        distance = viewPaddedWidth + textWidth; // distance to scroll
        duration = (int)(distance * _speed); // duration of scroll

        _scroller.startScroll(startXPosition, 0, distance, 0, duration);

        // run() re-posts itself until the scroller finishes, polling on the UI thread.
        post(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void run()
    {
        // On finish the listener is told first; a continuous view then starts the next pass,
        // otherwise polling stops.
        if (_scroller.isFinished())
        {
            if (_listener != null)
            {
                _listener.onScrollFinished(this);
            }

            if (_continuousScrolling)
            {
                scroll();
            }
        }
        else
        {
            post(this);
        }
    }

    /**
     * Interface definition for a callback to be invoked when something occurs with the ScrollingTextView instance.
     */
    public interface ScrollingTextViewListener
    {
        /**
         * Called when the scrolling text view's scroll completes.
         * @param view Scrolling text view that completed scrolling.
         */
        void onScrollFinished(ScrollingTextView view);
    }
}
