/*
 * EditText that renders typed and hint text in the bundled Avenir font asset.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class AvenirEditText extends EditText {
	private static Typeface _typeface;

	public AvenirEditText(Context context) {
		super(context);
		initialize();
	}

	public AvenirEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AvenirEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Caches the asset typeface statically after the first load; in edit mode nothing is loaded,
	 * and the existing style, or NORMAL if none, is preserved.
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
