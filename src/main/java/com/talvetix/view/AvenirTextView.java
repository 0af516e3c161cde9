/*
 * TextView that shows its text in the bundled Avenir font instead of the platform default.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class AvenirTextView extends TextView {
	private static Typeface _typeface;

	public AvenirTextView(Context context) {
		super(context);
		initialize();
	}

	public AvenirTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AvenirTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * The first instance outside the layout editor loads the asset; later instances reuse it, and
	 * the style from attributes is kept by passing it to setTypeface.
	 */
	public void initialize() {
		if (!isInEditMode()) {
			if (_typeface == null) {
				_typeface = Typeface.createFromAsset(getContext().getAssets(), "Avenir_med.ttf");
			}
	
			Typeface tf = getTypeface();
			setTypeface(_typeface, tf != null ? tf.getStyle() : Typeface.NORMAL);
		}
	}

}
