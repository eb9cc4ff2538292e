/*
 * Maps the bar onto the picker's 0 to 255 alpha while keeping its hue, saturation and value.
 */
package com.lorreto.vblocker.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bar for the ColorPicker's opacity: transparent at the left, opaque at the right.
 */
public class OpacityBar extends ColorBar {

	public OpacityBar(Context context) {
		this(context, null);
	}

	public OpacityBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OpacityBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int colorAt(float fraction) {
		// The int cast truncates, so fraction 0.5 gives alpha 127 rather than 128.
		return picker.colorWith(picker.saturation, picker.value, (int) (fraction * 255));
	}

	@Override
	float fraction() {
		return picker.alpha / 255f;
	}

	@Override
	void setFraction(float fraction) {
		// Fraction 1 gives 255 and fraction 0 gives 0; the result always stays in range because
		// ColorBar clamps the fraction first.
		picker.alpha = (int) (fraction * 255);
	}
}
