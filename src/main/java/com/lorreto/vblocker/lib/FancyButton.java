/*
 * Keeps one GradientDrawable as the button's background. Each colour or border setter updates that
 * shape and then installs it as the background if it is not already. A colour background from the
 * layout is carried into the shape during construction, and the fill's alpha follows the pressed
 * and enabled state.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with text, an optional icon left of the text, and a rounded background whose fill
 * and border colours can be set. A plain colour background from the layout becomes the fill;
 * any other background stays until a colour or border is set.
 */
public class FancyButton extends Button {
	/**
	 * The single shape shared by every setter, so fill and border changes add up instead of
	 * replacing each other.
	 */
	private GradientDrawable shape;
	private int borderWidth;
	private int borderColor;

	public FancyButton(Context context) {
		this(context, null);
	}

	public FancyButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public FancyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		shape = new GradientDrawable();
		// 4 dp corner radius converted to pixels.
		shape.setCornerRadius(4 * getResources().getDisplayMetrics().density);
		if (getBackground() instanceof ColorDrawable) {
			setBackgroundColor(((ColorDrawable) getBackground()).getColor());
		}
	}

	/** Fills the rounded shape with the colour, keeping the border. */
	@Override
	public void setBackgroundColor(int color) {
		shape.setColor(color);
		useShape();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		// The stroke needs width and colour together, so both stored values are passed each time;
		// until one of them is set it is still 0.
		shape.setStroke(borderWidth, borderColor);
		useShape();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		shape.setStroke(borderWidth, borderColor);
		useShape();
	}

	/** Shows the drawable left of the text. */
	public void setIconResource(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	private void useShape() {
		// The background is only set when it is not already the shape, so repeated setter calls do
		// not reinstall it.
		if (getBackground() != shape) {
			setBackgroundDrawable(shape);
		}
	}

	/** A pressed or disabled button shows its fill lighter. */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// shape is still null while the super constructor runs, and that constructor can already
		// trigger this callback.
		if (shape != null) {
			// 0x60 is about 38% opacity when disabled and 0xA0 about 63% when pressed, with
			// disabled taking precedence over pressed.
			shape.setAlpha(!isEnabled() ? 0x60 : isPressed() ? 0xA0 : 0xFF);
		}
	}
}
