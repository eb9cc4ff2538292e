/*
 * Wires the supplied icon into the standard drawer toggle. Before the icon is installed, its
 * direction is fixed from isRtlSupported.
 */
package com.lorreto.vblocker.lib;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * Opens and closes the drawer from the action bar's home button and shows the given icon there,
 * following the drawer as it slides. Subclasses hear onDrawerOpened and onDrawerClosed.
 */
public class DrawerToggleListener extends ActionBarDrawerToggle {

	public DrawerToggleListener(Activity activity, DrawerLayout drawerLayout, DrawerSwipeLock icon,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		// ARROW_DIRECTION_START follows the layout direction and so points right on a
		// right-to-left screen; ARROW_DIRECTION_LEFT never changes.
		icon.setDirection(icon.isRtlSupported() ? DrawerArrowDrawable.ARROW_DIRECTION_START
				: DrawerArrowDrawable.ARROW_DIRECTION_LEFT);
		// Replaces the toggle's default arrow with the icon, which then animates as the drawer
		// slides.
		setDrawerArrowDrawable(icon);
	}
}
