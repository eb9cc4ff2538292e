/*
 * Maps the bar directly onto the picker's value field, keeping the picker's hue, saturation and
 * alpha unchanged.
 */
package com.lorreto.vblocker.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bar for the ColorPicker's value (brightness): black at the left, the full colour at the right.
 */
public class SVBar extends ColorBar {

	public SVBar(Context context) {
		this(context, null);
	}

	public SVBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SVBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int colorAt(float fraction) {
		// Only the value varies along the gradient, so a desaturated picker yields a black-to-grey
		// bar.
		return picker.colorWith(picker.saturation, fraction, picker.alpha);
	}

	@Override
	float fraction() {
		return picker.value;
	}

	@Override
	void setFraction(float fraction) {
		// Stored unscaled, since the value already runs from 0 to 1.
		picker.value = fraction;
	}
}
