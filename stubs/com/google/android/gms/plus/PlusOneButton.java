// Stand-in for Play services' PlusOneButton (not on Maven Central): a plain FrameLayout that
// layouts can hold; it +1s nothing.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

	/**
	 * Draws nothing, unlike Play services' visible +1 button.
	 */
	public PlusOneButton(Context context) {
		super(context);
	}

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the URL to +1; the stand-in keeps nothing. */
	public void initialize(String url, int activityRequestCode) {
	}
}
