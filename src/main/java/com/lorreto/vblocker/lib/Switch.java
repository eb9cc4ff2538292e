/*
 * Draws an on/off control from one boolean: a rounded track across the middle half of the height
 * and a thumb circle the full height, at the right when checked and the left when not. The state
 * changes only through setChecked, which triggers a redraw. setBackgroundColor is repurposed to
 * set the colour used when checked.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round thumb at the left (off) or the right (on). A
 * click only reaches the click listener; the callers flip the state themselves with setChecked,
 * since clicks on the surrounding row land in the same handler. The background colour is the
 * track colour when on.
 */
public class Switch extends View {
	/**
	 * One paint for both shapes; colour and alpha are set again before each shape.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private boolean checked;
	/**
	 * The colour of the checked track and thumb until setBackgroundColor replaces it.
	 */
	private int onColor = 0xFF009688;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Being clickable lets taps reach performClick and the click listener.
		setClickable(true);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Redraws so the thumb moves to the new side.
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		// super is not called, so the view's actual background is left as it was.
		onColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Wants 48dp by 28dp, e.g. 96 x 56 px at density 2.0; resolveSize keeps an exact parent
		// size and caps at an at-most limit.
		setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		// The thumb radius is half the content height, so the thumb fills the full height while
		// the track fills only the middle half.
		float radius = h / 2;
		// The track runs from h/4 to 3h/4 below the top padding, e.g. h = 56 gives y 14 to 42.
		track.set(getPaddingLeft(), getPaddingTop() + h / 4, getPaddingLeft() + w, getPaddingTop() + h * 3 / 4);
		paint.setColor(checked ? onColor : Color.LTGRAY);
		// Must come after setColor, which replaces alpha; a checked track is drawn at half
		// opacity, an unchecked one opaque.
		paint.setAlpha(checked ? 0x80 : 0xFF);
		canvas.drawRoundRect(track, h / 4, h / 4, paint);
		// setColor here also restores the colour's own alpha, so the thumb does not inherit the
		// track's 0x80.
		paint.setColor(checked ? onColor : Color.GRAY);
		// With w = 96 and radius 28 the thumb centre is at 68 when checked and 28 when not, past
		// the left padding.
		float cx = checked ? getPaddingLeft() + w - radius : getPaddingLeft() + radius;
		canvas.drawCircle(cx, getPaddingTop() + radius, radius, paint);
	}
}
