// Stand-in for daimajia SwipeLayout's SimpleSwipeListener (library not on Maven Central):
// the open and close callbacks of a SwipeLayout, empty unless overridden.
package com.daimajia.swipe;

public class SimpleSwipeListener {

	public void onOpen(SwipeLayout layout) {
	}

	public void onClose(SwipeLayout layout) {
	}
}
