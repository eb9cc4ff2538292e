/*
 * Subclasses map the bar's 0 to 1 position onto one field of the attached ColorPicker, through
 * colorAt, fraction and setFraction. onDraw paints the colorAt(0) to colorAt(1) gradient with a
 * thumb at fraction(). A touch sets a new fraction and then calls picker.colorChanged, which
 * redraws the picker and every bar and notifies the listener. Nothing is drawn and touches are
 * ignored until ColorPicker.addBar sets picker.
 */
package com.lorreto.vblocker.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar for one part of a ColorPicker's colour: a gradient from the part at 0 to the
 * part at 1, and a thumb at the current position that touch moves.
 */
abstract class ColorBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	ColorPicker picker;

	ColorBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The picker's colour with this part set to the fraction (0 to 1). */
	abstract int colorAt(float fraction);

	/** This part of the picker's colour, from 0 to 1. */
	abstract float fraction();

	/** Sets this part of the picker's colour. */
	abstract void setFraction(float fraction);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 240 by 32 dp, e.g. 480 by 64 px at density 2, unless the parent's
		// measure specs limit it.
		setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
				resolveSize((int) (32 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The subclass methods read picker's fields, so drawing without one would throw.
		if (picker == null) {
			return;
		}
		// Both ends are inset by half the height so that the round thumb never leaves the view at
		// fraction 0 or 1.
		float radius = getHeight() / 2f, left = radius, right = getWidth() - radius;
		paint.setShader(new LinearGradient(left, 0, right, 0, colorAt(0), colorAt(1), Shader.TileMode.CLAMP));
		// The track covers the middle half of the height, from radius/2 to 3*radius/2.
		canvas.drawRect(left, radius / 2, right, radius * 3 / 2, paint);
		paint.setShader(null);
		// Example: at 480 by 64 px, radius is 32, left 32 and right 448, so fraction 0.5 puts the
		// thumb at x = 240.
		float x = left + fraction() * (right - left);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, radius, radius * 0.8f, paint);
		paint.setColor(picker.getColor());
		canvas.drawCircle(x, radius, radius * 0.6f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (picker != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			float radius = getHeight() / 2f;
			// This is the inverse of the thumb position in onDraw, clamped to 0 to 1: at 480 by 64
			// px, x = 32 gives 0, x = 240 gives 0.5, and x = 500 gives 1.
			setFraction(Math.max(0, Math.min(1, (event.getX() - radius) / (getWidth() - 2 * radius))));
			picker.colorChanged();
		}
		// Taking every event keeps the MOVE events after a DOWN coming to this view.
		return true;
	}
}
