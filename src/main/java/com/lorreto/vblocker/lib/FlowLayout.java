/*
 * Both passes walk the visible children in order with the same wrapping rule. onMeasure adds up
 * line heights and tracks the widest line to size the layout. onLayout places each child at the
 * running x and y, so the two passes must keep the same rule or children are placed beyond the
 * measured bounds.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new line when the next child does not fit in
 * the width.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width there is no limit, so all children stay on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, lineHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test puts a child wider than the line on a line of its own rather than
			// leaving an empty line before it. For example, with maxWidth 100 and children 60, 50
			// and 30 wide, 50 wraps because 110 > 100, and 30 joins it at 80.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				height += lineHeight;
				x = 0;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			// The widest line, not the last one, sets the measured width.
			width = Math.max(width, x);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		// The last line has no wrap after it, so its height is added here.
		height += lineHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Same rule as onMeasure, but in coordinates that include the padding; the right edge
		// comes from the laid-out width.
		int maxX = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			if (x > getPaddingLeft() && x + w > maxX) {
				y += lineHeight;
				x = getPaddingLeft();
				lineHeight = 0;
			}
			// Each child gets exactly its measured size; there is no gap between children or
			// lines.
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
