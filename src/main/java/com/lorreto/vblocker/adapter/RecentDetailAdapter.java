/*
 * Supplies the six cells of a grid dialog. getCount comes from the icon array, and getView picks a
 * label string by position and the icon at the same index, reusing a recycled cell when the grid
 * passes one in. The first two labels are read from the SettingsData item's flags each time a cell
 * is drawn, so they show the flags as they are at that moment.
 */
package com.lorreto.vblocker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.SettingsData;

/**
 * The six actions of RecentFragment's more-options grid, in the order its click handler reads
 * them: blocklist and whitelist toggles (labels from the item's debug and verbose flags, which
 * RecentFragment sets before the dialog opens), report spam, call, SMS, add to contacts.
 */
public class RecentDetailAdapter extends BaseAdapter {

	/**
	 * Indexed by position in getView, so its order must match the switch below, and its length
	 * fixes the cell count.
	 */
	private static final int[] ICONS = { R.drawable.ic_show_hide_notification, R.drawable.ic_whitelist,
			R.drawable.ic_report_spam, R.drawable.call_blocked, R.drawable.sms_blocked, R.drawable.ic_add_contact };

	private Activity activity;
	private LayoutInflater inflater;
	private SettingsData item;

	public RecentDetailAdapter(Activity activity, SettingsData item) {
		this.activity = activity;
		this.item = item;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public Object getItem(int position) {
		// The position itself stands for the item, because a cell carries no data object of its
		// own.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Only a new cell is inflated; a recycled one keeps its views, and both the text and
			// the image are overwritten below.
			view = inflater.inflate(R.layout.dialog_grid_item, parent, false);
		}
		int label;
		switch (position) {
		case 0:
			// Example: for an item whose debug flag is set, cell 0 reads "remove from blocklist"
			// instead of "add to blocklist".
			label = item.isDebug() ? R.string.remove_from_blocklist : R.string.add_to_blocklist;
			break;
		case 1:
			label = item.isVerbose() ? R.string.remove_from_whitelist : R.string.add_to_whitelist;
			break;
		case 2:
			label = R.string.report_spam;
			break;
		case 3:
			label = R.string.call;
			break;
		case 4:
			label = R.string.send_text_message;
			break;
		// Only position 5 reaches here, since getCount stops at ICONS.length.
		default:
			label = R.string.add_to_contact;
			break;
		}
		((TextView) view.findViewById(R.id.text_view)).setText(activity.getString(label));
		((ImageView) view.findViewById(R.id.image_view)).setImageResource(ICONS[position]);
		return view;
	}
}
