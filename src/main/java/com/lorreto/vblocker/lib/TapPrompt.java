/*
 * Covers the activity's window with a dimmed overlay, a light circle around one target view and
 * two blocks of text placed above or below it. Builder writes straight into one TapPrompt made up
 * front, and show adds it to the decor view and fades it in. onDraw recomputes the target's centre
 * and ring radius on every frame, and onTouchEvent tests taps against those last drawn values.
 * Each press goes to the listener first and, with auto dismiss, then starts dismiss, which fades
 * out, detaches and sends the completion callback.
 */
package com.lorreto.vblocker.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * A prompt that dims the screen, rings a target view and shows a primary and a secondary text
 * beside it. A tap anywhere is reported to the OnHidePromptListener (with whether it hit the
 * target); with auto dismiss the prompt then fades out and reports that it is gone. Built with
 * {@link Builder}.
 */
public class TapPrompt extends View {

	public interface OnHidePromptListener {
		/**
		 * Called on every ACTION_DOWN, before any auto dismiss starts.
		 */
		void onHidePrompt(MotionEvent event, boolean tapTarget);

		/**
		 * Called only from dismiss's end action, after the view has been removed.
		 */
		void onHidePromptComplete();
	}

	/**
	 * Gives access to the window's decor view that show adds this view to.
	 */
	private final Activity activity;
	/**
	 * Must be set before the first draw, since onDraw reads it without a null check.
	 */
	private View target;
	private String primaryText, secondaryText;
	private boolean autoDismiss;
	/**
	 * Shared by the fade-in and the fade-out.
	 */
	private Interpolator interpolator;
	private OnHidePromptListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The ring's centre and radius in this view's coordinates from the last onDraw; onTouchEvent
	 * relies on them, so before the first draw they are all 0.
	 */
	private float targetX, targetY, targetRadius;

	TapPrompt(Activity activity) {
		super(activity);
		this.activity = activity;
		// Text sizes use scaledDensity so they follow the user's font scale: 20sp bold and 16sp.
		float scaled = getResources().getDisplayMetrics().scaledDensity;
		primaryPaint.setColor(Color.WHITE);
		primaryPaint.setTextSize(20 * scaled);
		primaryPaint.setTypeface(Typeface.DEFAULT_BOLD);
		secondaryPaint.setColor(0xFFDDDDDD);
		secondaryPaint.setTextSize(16 * scaled);
	}

	/** Puts the prompt over the activity's window. */
	public void show() {
		// Skips addView when already attached, since adding a view that has a parent throws.
		if (getParent() == null) {
			((ViewGroup) activity.getWindow().getDecorView()).addView(this,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Starts fully transparent so every show fades in over 250 ms.
		setAlpha(0f);
		animate().alpha(1f).setDuration(250).setInterpolator(interpolator);
	}

	/** Fades the prompt out and removes it. */
	public void dismiss() {
		animate().alpha(0f).setDuration(250).setInterpolator(interpolator).withEndAction(new Runnable() {
			@Override
			public void run() {
				// Removes the view only if it still has a parent; the listener is told either way.
				if (getParent() != null) {
					((ViewGroup) getParent()).removeView(TapPrompt.this);
				}
				if (listener != null) {
					listener.onHidePromptComplete();
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press is reported; other touch actions are still consumed below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A hit is a tap within the ring's radius, e.g. centre (100,200), radius 60, tap
			// (140,240): distance about 56.6, so a hit.
			boolean tapTarget = Math.hypot(event.getX() - targetX, event.getY() - targetY) <= targetRadius;
			if (listener != null) {
				listener.onHidePrompt(event, tapTarget);
			}
			if (autoDismiss) {
				dismiss();
			}
		}
		// Returning true for every event keeps touches from reaching the views underneath while
		// the prompt is up.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		// Window positions of this view and the target; subtracting them gives the target's offset
		// inside this view.
		int[] own = new int[2], at = new int[2];
		getLocationInWindow(own);
		target.getLocationInWindow(at);
		targetX = at[0] - own[0] + target.getWidth() / 2f;
		targetY = at[1] - own[1] + target.getHeight() / 2f;
		// Half the target's longer side plus 16dp, e.g. a 96 x 96 px target at density 2.0 gives
		// 48 + 32 = 80.
		targetRadius = Math.max(target.getWidth(), target.getHeight()) / 2f + 16 * density;
		// Dims the whole view before the ring is drawn on top.
		canvas.drawColor(0xB0000000);
		paint.setColor(0x66FFFFFF);
		canvas.drawCircle(targetX, targetY, targetRadius, paint);

		int margin = (int) (24 * density);
		// Text spans the width between two margins, at least 1 px so the layout still gets a
		// positive width.
		int width = Math.max(getWidth() - 2 * margin, 1);
		// Rebuilt on every draw; null text becomes an empty string.
		StaticLayout primary = new StaticLayout(primaryText == null ? "" : primaryText, primaryPaint, width,
				Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		StaticLayout secondary = new StaticLayout(secondaryText == null ? "" : secondaryText, secondaryPaint, width,
				Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		// Height of both texts plus a gap of a third of the margin, e.g. height 1000, targetY 800,
		// radius 80, margin 48 and textHeight 120 put the text top at 800 - 80 - 48 - 120 = 552.
		float textHeight = primary.getHeight() + margin / 3f + secondary.getHeight();
		// Text goes above a target in the lower half of the screen, below one in the upper half.
		float top = targetY > getHeight() / 2f ? targetY - targetRadius - margin - textHeight : targetY + targetRadius + margin;
		// save and restore undo the translations so later drawing is not shifted.
		canvas.save();
		canvas.translate(margin, top);
		primary.draw(canvas);
		// The move is relative to the primary text's top, placing the secondary text one gap below
		// it.
		canvas.translate(0, primary.getHeight() + margin / 3f);
		secondary.draw(canvas);
		canvas.restore();
	}

	/**
	 * Each setter writes into the one prompt made in the constructor, so setters called after
	 * create still change the returned prompt.
	 */
	public static class Builder {
		private final TapPrompt prompt;

		public Builder(Activity activity) {
			prompt = new TapPrompt(activity);
		}

		public Builder setTarget(View target) {
			prompt.target = target;
			return this;
		}

		public Builder setPrimaryText(String text) {
			prompt.primaryText = text;
			return this;
		}

		public Builder setSecondaryText(String text) {
			prompt.secondaryText = text;
			return this;
		}

		public Builder setAutoDismiss(boolean autoDismiss) {
			prompt.autoDismiss = autoDismiss;
			return this;
		}

		public Builder setAnimationInterpolator(Interpolator interpolator) {
			prompt.interpolator = interpolator;
			return this;
		}

		public Builder setOnHidePromptListener(OnHidePromptListener listener) {
			prompt.listener = listener;
			return this;
		}

		public TapPrompt create() {
			// Returns the same instance on every call; it is not shown until show is called.
			return prompt;
		}
	}
}
