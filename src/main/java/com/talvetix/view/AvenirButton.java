/*
 * Button that draws its text with the bundled Avenir font asset instead of the default typeface.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressWarnings("unused")
public class AvenirButton extends Button {
	private static Typeface _typeface;

	public AvenirButton(Context context) {
		super(context);
		initialize();
	}

	public AvenirButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public AvenirButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Loads the font once into a static field shared by all instances, skips loading in the layout
	 * editor, and keeps any bold or italic style already set from attributes.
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
