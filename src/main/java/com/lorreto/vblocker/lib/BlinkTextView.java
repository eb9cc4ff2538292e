/*
 * Starts an endless alpha animation each time the view is attached to a window and clears it on
 * detach, so the text blinks only while attached.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A text view that blinks (fades out and in again) for as long as it is on screen.
 */
public class BlinkTextView extends TextView {

	public BlinkTextView(Context context) {
		super(context);
	}

	public BlinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Fades to 0.2 alpha over 600 ms and then back because of REVERSE, so one full blink takes
		// 1.2 s.
		Animation blink = new AlphaAnimation(1f, 0.2f);
		blink.setDuration(600);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		// A new animation is built on every attach because detaching clears the previous one.
		startAnimation(blink);
	}

	@Override
	protected void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
