/*
 * The constructor starts an endless value animator. On each frame it sets the text view's shadow
 * radius to the animated value in pixels, or stops the animator once the activity is finishing.
 */
package com.lorreto.vblocker.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Makes a text view glow: a shadow of the glow colour around its text whose radius grows from
 * minRadius to maxRadius, by step every 100 ms, over and over (repeatMode is
 * ValueAnimator.RESTART or REVERSE) until stop is called or the activity finishes. Radii are in
 * dp.
 */
public class GlowAnimator {
	private final ValueAnimator animator;

	public GlowAnimator(final Activity activity, Context context, final TextView view, float minRadius, float step,
			float maxRadius, final int glowColor, int repeatMode) {
		// Scale used to turn the dp radius into pixels for setShadowLayer.
		final float density = context.getResources().getDisplayMetrics().density;
		animator = ValueAnimator.ofFloat(minRadius, maxRadius);
		// For example, min 2, max 10 and step 1 give (8 / 1) * 100 = 800 ms per sweep.
		animator.setDuration((long) ((maxRadius - minRadius) / step * 100));
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(repeatMode);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Checked on every frame, so the animator stops itself after the activity starts
				// finishing.
				if (activity.isFinishing()) {
					stop();
					return;
				}
				// Zero offsets centre the shadow on the text, so it reads as a glow around it.
				view.setShadowLayer((Float) animation.getAnimatedValue() * density, 0, 0, glowColor);
			}
		});
		animator.start();
	}

	/** Ends the glow; the text keeps its last shadow. */
	public void stop() {
		animator.cancel();
	}
}
