// Stand-in for Lollipin's RippleView (library not on Maven Central): one key of the PIN pad.
// A plain button without the ripple animation; AppLockActivity reports each finished press
// through a(RippleView).
package com.github.orangegangsters.lollipin.lib;

import android.content.Context;
import android.widget.Button;

public class RippleView extends Button {

	public RippleView(Context context) {
		super(context);
	}
}
