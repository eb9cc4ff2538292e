/*
 * Both animations change the view's layout height on every frame and request a layout. expand
 * first measures the view's full height, starts it at 1 px and then grows it. collapse shrinks it
 * from its current measured height. Both end with the height back at WRAP_CONTENT, and the
 * duration scales with the height in dp.
 */
package com.lorreto.vblocker.lib;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands or collapses a view by animating its height. Each call starts the animation on the
 * view and returns it, so a listener can still be set on it.
 */
public class ExpandCollapseAnimator {

	/** Shows the view and grows it from nothing to its full height. */
	public static Animation expand(final View view) {
		// Measuring at the parent's width makes text wrap as it will when laid out; before the
		// parent has a width, the measure is left unbounded.
		int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
		view.measure(parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final int targetHeight = view.getMeasuredHeight();
		// Starts at 1 px, the same floor that applyTransformation keeps with Math.max.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height returns to WRAP_CONTENT so later content changes
				// still resize the view. Before that, for example, a 200 px target at time 0.5
				// gives 100 px.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: Math.max(1, (int) (targetHeight * interpolatedTime));
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration(view, targetHeight));
		view.startAnimation(animation);
		return animation;
	}

	/** Shrinks the view from its height to nothing and then hides it. */
	public static Animation collapse(final View view) {
		// Uses the last measured height, so the view must already have been laid out; an
		// unmeasured view collapses over 0 ms.
		final int initialHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					// On the last frame the view is hidden, then reset to WRAP_CONTENT so it has
					// its full height if it is shown again without expand.
					view.setVisibility(View.GONE);
					view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					// For example, 200 px at time 0.25 gives 200 - 50 = 150 px.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration(view, initialHeight));
		view.startAnimation(animation);
		return animation;
	}

	/** One millisecond per density-independent pixel of height. */
	private static long duration(View view, int height) {
		// For example, 300 px at density 2 gives 150 ms; a height of 0 gives a duration of 0.
		return (long) (height / view.getContext().getResources().getDisplayMetrics().density);
	}
}
