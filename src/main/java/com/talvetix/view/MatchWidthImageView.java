/*
 * Sizes the view so its height follows the drawable's aspect ratio at the available width, with
 * both sides capped by the max values kept in the two fields. The overridden setters copy each max
 * into those fields because onMeasure reads them, and Integer.MAX_VALUE stands for no cap.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView with automatic height resizing to maintain aspect ratio.
 */
public class MatchWidthImageView extends AppCompatImageView
{
    private Integer _maxHeight;
    private Integer _maxWidth;

    public MatchWidthImageView(Context context)
    {
        super(context);

        _maxWidth = _maxHeight = Integer.MAX_VALUE;
    }

    public MatchWidthImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MatchWidthImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The fields are Integer so that a max already stored by an overridden setter during the
        // super constructor is kept; only a still-null field gets the default.
        if (_maxWidth == null)
        {
            _maxWidth = Integer.MAX_VALUE;
        }

        if (_maxHeight == null)
        {
            _maxHeight = Integer.MAX_VALUE;
        }
    }

    @Override
    public void setMaxHeight(int maxHeight)
    {
        super.setMaxHeight(maxHeight);

        _maxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth)
    {
        super.setMaxWidth(maxWidth);

        _maxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width;
        int height;
        Drawable drawable;

        drawable = getDrawable();
        // Only the spec's size is used, not its mode, so the width is the smaller of the offered
        // size and the cap.
        width = Math.min(MeasureSpec.getSize(widthMeasureSpec), _maxWidth);
        height = Math.min(MeasureSpec.getSize(heightMeasureSpec), _maxHeight);

        if (drawable != null)
        {
            int drawableIntrinsicWidth;
            float ratio;

            drawableIntrinsicWidth = drawable.getIntrinsicWidth();
            // A zero intrinsic width would make the ratio a division by zero.
            if (drawableIntrinsicWidth == 0)
            {
                height = 0;
            }
            else
            {
                ratio = (float)drawable.getIntrinsicHeight() / (float)drawableIntrinsicWidth;
                // A 200x100 drawable at width 400 gives ratio 0.5 and height 200.
                height = (int)((float)width * ratio);

                if (height > _maxHeight)
                {
                    // If the calculated height is greater than the max, set the max and
                    // recalculate the width.
                    height = _maxHeight;
                    // With max height 150 and ratio 0.5, the width shrinks to 300 to keep the
                    // aspect ratio.
                    width = (int)((float)height / ratio);
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}
