/*
 * Holds the picked colour as hue, saturation, value and alpha fields, which the attached ColorBars
 * read and write directly. Touching the ring sets the hue, while a bar's touch sets its own field.
 * Either path ends in colorChanged, which redraws the wheel and all bars and passes the new colour
 * to the listener. The ring, hue marker and centre disk are all sized in onSizeChanged, so drawing
 * depends on a layout pass having happened first.
 */
package com.lorreto.vblocker.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: touching the ring picks the hue, and the added bars set the saturation, the
 * value and the opacity. The centre shows the picked colour (and, unless turned off, the first
 * colour in its left half). Every change goes to the OnColorChangedListener.
 */
public class ColorPicker extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Red appears at both ends so the sweep closes without a seam. SweepGradient starts at angle 0
	 * (to the right) and turns the same way as atan2 and cos/sin on screen coordinates, so the hue
	 * under a touch matches the marker drawn there.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
			Color.MAGENTA, Color.RED };

	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF centerRect = new RectF();
	/**
	 * Fixed slots: 0 is the SV bar, 1 the opacity bar, 2 the saturation bar. Adding a second bar
	 * of the same kind replaces the first.
	 */
	private final ColorBar[] bars = new ColorBar[3];
	/** Hue in degrees, saturation and value from 0 to 1, alpha from 0 to 255. */
	float hue, saturation = 1, value = 1;
	int alpha = 255;
	private final int oldColor;
	private boolean showOldCenterColor = true;
	private OnColorChangedListener listener;
	private float wheelRadius, ringWidth;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		wheelPaint.setStyle(Paint.Style.STROKE);
		// Taken from the defaults (hue 0, full saturation and value, alpha 255), which give opaque
		// red; because the field is final, later changes never move it.
		oldColor = getColor();
	}

	public void setShowOldCenterColor(boolean show) {
		showOldCenterColor = show;
		invalidate();
	}

	public void addSVBar(SVBar bar) {
		addBar(0, bar);
	}

	public void addOpacityBar(OpacityBar bar) {
		addBar(1, bar);
	}

	public void addSaturationBar(SaturationBar bar) {
		addBar(2, bar);
	}

	private void addBar(int index, ColorBar bar) {
		bars[index] = bar;
		// The bar reads and writes this picker's fields through this reference, and draws nothing
		// until it is set.
		bar.picker = this;
		bar.invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return colorWith(saturation, value, alpha);
	}

	/** The picked hue with the given saturation, value and alpha. */
	int colorWith(float saturation, float value, int alpha) {
		return Color.HSVToColor(alpha, new float[] { hue, saturation, value });
	}

	/** Redraws the wheel and the bars and reports the colour. */
	void colorChanged() {
		invalidate();
		// Empty slots are skipped, so any mix of bars, or none, works.
		for (ColorBar bar : bars) {
			if (bar != null) {
				bar.invalidate();
			}
		}
		if (listener != null) {
			listener.onColorChanged(getColor());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (240 * getResources().getDisplayMetrics().density);
		// The view is kept square at the smaller of the two resolved sizes.
		size = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		ringWidth = Math.min(w, h) / 10f;
		// Example: at 480 by 480 px, ringWidth is 48 and wheelRadius is 192. The stroke is centred
		// on that radius, so the ring spans 168 to 216 px from the centre and leaves a 24 px
		// margin.
		wheelRadius = Math.min(w, h) / 2f - ringWidth;
		wheelPaint.setStrokeWidth(ringWidth);
		wheelPaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, wheelRadius, wheelPaint);
		// Uses the same angle convention as onTouchEvent, so the marker sits on the ring where the
		// hue was touched.
		double angle = Math.toRadians(hue);
		// The marker shows the pure hue, whatever the saturation, value and alpha are.
		paint.setColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
		canvas.drawCircle(cx + (float) (wheelRadius * Math.cos(angle)), cy + (float) (wheelRadius * Math.sin(angle)),
				ringWidth * 0.7f, paint);
		// The centre disk has half the wheel radius, which is also the dead zone for touches.
		float r = wheelRadius / 2;
		centerRect.set(cx - r, cy - r, cx + r, cy + r);
		paint.setColor(getColor());
		canvas.drawCircle(cx, cy, r, paint);
		if (showOldCenterColor) {
			paint.setColor(oldColor);
			// The sweep from 90 to 270 degrees fills the left half of the disk, over the current
			// colour drawn just before.
			canvas.drawArc(centerRect, 90, 180, true, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& Math.hypot(dx, dy) >= wheelRadius / 2) {
			// atan2 gives -180 to 180 degrees, and adding 360 then taking the remainder moves that
			// to 0 to 360; a touch straight above the centre gives -90, which becomes 270.
			hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			colorChanged();
		}
		return true;
	}
}
