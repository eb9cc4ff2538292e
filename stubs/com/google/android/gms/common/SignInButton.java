// Stand-in for Play services' SignInButton (not on Maven Central): a plain FrameLayout with a
// label, so layouts can hold it and clicks reach its listener.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends FrameLayout {

	public static final int SIZE_STANDARD = 0;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		// A fixed English label; Play services' button draws its own localized, styled face.
		label.setText("Sign in with Google");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setClickable(true);
	}

	/** The stand-in has one look, so size and scopes are not kept. */
	public void setSize(int size) {
	}

	public void setScopes(Scope[] scopes) {
	}
}
