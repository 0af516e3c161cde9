/*
 * ToggleButton whose on and off labels use the bundled Avenir font asset.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class AvenirToggleButton extends ToggleButton {
	private static Typeface _typeface;

	public AvenirToggleButton(Context context) {
		super(context);
		initialize();
	}

	public AvenirToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AvenirToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Reads the font asset only once for every toggle button, does nothing in the layout editor,
	 * and reapplies the current style, falling back to NORMAL when there is no typeface.
	 */
	public void initialize() {
		if (!isInEditMode()) {
			if (_typeface == null)
				_typeface = Typeface.createFromAsset(getContext().getAssets(),
						"Avenir_med.ttf");

			Typeface tf = getTypeface();
			setTypeface(_typeface, tf != null ? tf.getStyle() : Typeface.NORMAL);
		}
	}

}
