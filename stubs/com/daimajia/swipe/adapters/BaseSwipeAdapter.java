// Stand-in for daimajia SwipeLayout's BaseSwipeAdapter (library not on Maven Central): a list
// adapter whose rows hold a SwipeLayout; rows are built once and filled on every bind.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

	/** Id of the SwipeLayout inside the row at this position. */
	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	/** A reused row comes back closed and without the listeners of its former bind. */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The library's adapter remembers which positions are open and reopens them on bind. Here
		// every bind shows the row closed.
		View view = convertView != null ? convertView : generateView(position, parent);
		View swipe = view != null ? view.findViewById(getSwipeLayoutResourceId(position)) : null;
		if (swipe instanceof SwipeLayout) {
			((SwipeLayout) swipe).removeAllSwipeListener();
			((SwipeLayout) swipe).close(false);
		}
		if (view != null) {
			fillValues(position, view);
		}
		return view;
	}
}
