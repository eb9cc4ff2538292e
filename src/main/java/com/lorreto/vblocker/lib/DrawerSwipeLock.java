/*
 * An abstract drawer-arrow drawable built from an activity; subclasses only decide whether it
 * follows the layout direction.
 */
package com.lorreto.vblocker.lib;

import android.app.Activity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's icon in the action bar: three bars that turn into an arrow as the drawer
 * is swiped open. isRtlSupported says whether the icon mirrors on a right-to-left screen; when
 * false it always points left.
 */
public abstract class DrawerSwipeLock extends DrawerArrowDrawable {

	public DrawerSwipeLock(Activity activity) {
		super(activity);
	}

	/**
	 * Read once, by DrawerToggleListener's constructor, to choose the arrow's direction.
	 */
	public abstract boolean isRtlSupported();
}
