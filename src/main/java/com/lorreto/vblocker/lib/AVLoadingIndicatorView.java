/*
 * Draws three dots side by side. A repeating animator moves phase from 0 to 3, and onDraw sizes
 * each dot by how close phase is to that dot's slot. show and hide start and stop the animator
 * along with the visibility, and detaching also stops it.
 */
package com.lorreto.vblocker.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: three dots that grow and shrink in turn while the view is shown.
 */
public class AVLoadingIndicatorView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * One unit of phase per dot, so over a cycle the peak passes dot 0, then dot 1, then dot 2.
	 */
	private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 3f);
	private float phase;

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
		// One full pass over all three dots takes 900 ms, so each dot peaks once in that time.
		animator.setDuration(900);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phase = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	/** Makes the view visible and starts the animation. */
	public void show() {
		setVisibility(VISIBLE);
		animator.start();
	}

	/** Stops the animation and hides the view. */
	public void hide() {
		animator.cancel();
		setVisibility(GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels on detach so the animator stops invalidating a view that is no longer shown.
		animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = getWidth() / 3f;
		// Half of the smaller of a slot's width and the view's height, so a full-size dot fits
		// both ways.
		float maxRadius = Math.min(step, getHeight()) / 2f;
		for (int i = 0; i < 3; i++) {
			// Distance of phase from dot i's centre at i + 0.5. The min with 3 - d below wraps it
			// around the cycle: phase 2.9 and dot 0 give d = 2.4, which wraps to 0.6 and a scale
			// of 0.4. The scale never drops below 0.3.
			float d = Math.abs(phase - i - 0.5f);
			float scale = Math.max(0.3f, 1f - Math.min(d, 3f - d));
			canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, maxRadius * scale, paint);
		}
	}
}
