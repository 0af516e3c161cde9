/*
 * CheckBox whose label uses the bundled Avenir font asset rather than the default typeface.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class AvenirCheckBox extends CheckBox {
	private static Typeface _typeface;

	public AvenirCheckBox(Context context) {
		super(context);
		initialize();
	}

	public AvenirCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AvenirCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Creates the typeface only on first use and shares it across instances; the editor preview is
	 * skipped, and the current text style is carried over.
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
