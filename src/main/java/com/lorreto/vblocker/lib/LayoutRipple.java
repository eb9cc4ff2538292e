/*
 * On each touch down, stores the touch point and runs a new animator that grows the radius and
 * shrinks it again. dispatchDraw paints the circle over the children whenever the radius is above
 * 0.
 */
package com.lorreto.vblocker.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that shows a ripple on touch: a translucent circle grows from the touched point over
 * its children.
 */
public class LayoutRipple extends RelativeLayout {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float rippleX, rippleY, radius;
	private ValueAnimator animator;

	public LayoutRipple(Context context) {
		this(context, null);
	}

	public LayoutRipple(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LayoutRipple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Black at about 20% opacity, so the children stay visible under the ripple.
		paint.setColor(0x33000000);
		// Being clickable makes super.onTouchEvent take the gesture, so touches reach this view
		// and clicks still work.
		setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			rippleX = event.getX();
			rippleY = event.getY();
			// A new touch cancels the ripple still running so only one circle is drawn.
			if (animator != null) {
				animator.cancel();
			}
			// Goes from 0 up to the view's diagonal and back to 0 within 400 ms; the diagonal
			// reaches every corner from any point, e.g. 500 px for a 300 x 400 view.
			animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()), 0);
			animator.setDuration(400);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					radius = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}
		// The touch still goes to the normal handling, so clicks and pressed state keep working.
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the circle sits on top of them.
		super.dispatchDraw(canvas);
		if (radius > 0) {
			canvas.drawCircle(rippleX, rippleY, radius, paint);
		}
	}
}
