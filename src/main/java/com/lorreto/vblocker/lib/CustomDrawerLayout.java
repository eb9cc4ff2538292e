/*
 * Adds nothing to DrawerLayout beyond its three constructors, each of which passes straight to the
 * matching super constructor, so the class can be used from layouts and from code.
 */
package com.lorreto.vblocker.lib;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The app's navigation drawer layout.
 */
public class CustomDrawerLayout extends DrawerLayout {

	public CustomDrawerLayout(Context context) {
		super(context);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
