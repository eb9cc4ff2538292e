/*
 * Maps the bar directly onto the picker's saturation field, keeping the picker's hue, value and
 * alpha unchanged.
 */
package com.lorreto.vblocker.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bar for the ColorPicker's saturation: white at the left, the full colour at the right.
 */
public class SaturationBar extends ColorBar {

	public SaturationBar(Context context) {
		this(context, null);
	}

	public SaturationBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SaturationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int colorAt(float fraction) {
		// Only the saturation varies; at a low picker value both ends of the bar are dark.
		return picker.colorWith(fraction, picker.value, picker.alpha);
	}

	@Override
	float fraction() {
		return picker.saturation;
	}

	@Override
	void setFraction(float fraction) {
		// Stored unscaled, since saturation already runs from 0 to 1.
		picker.saturation = fraction;
	}
}
