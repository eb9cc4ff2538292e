/*
 * onDraw draws a filled circle in the centre of the view and the title text centred inside it,
 * sizing the text from the radius. The setters only change the paints or text and then invalidate.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a short title (a letter) centred in it. The background colour is the
 * circle's colour.
 */
public class RoundedLetterView extends View {
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Starts empty, and setTitleText turns null into empty, so onDraw never gets null text.
	 */
	private String titleText = "";

	public RoundedLetterView(Context context) {
		this(context, null);
	}

	public RoundedLetterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		circlePaint.setColor(Color.GRAY);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTitleText(String title) {
		titleText = title == null ? "" : title;
		invalidate();
	}

	public void setTextTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		// Not passed to super: the view's own background stays as it is, and only the circle's
		// paint changes.
		circlePaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
		// The text size equals the radius, e.g. 24 px text in a 48 px view.
		textPaint.setTextSize(radius);
		// The ascent is negative, so subtracting half of descent plus ascent moves the baseline
		// down until the glyphs sit centred vertically.
		canvas.drawText(titleText, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
