/*
 * Renders backed-up RuleItems into restore rows and forwards restore taps, with the row index and
 * item, to the one registered ItemListener. The list is kept by reference, so checked and restored
 * flags set by the owner show after the next notifyDataSetChanged.
 */
package com.lorreto.vblocker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.RuleItem;

import java.util.ArrayList;

/**
 * The backed-up rules of RestoreBlackListFragment: name, number, date and time, the checked mark
 * the list toggles, and a restore button per row that turns into "Restored" once it is used.
 */
public class ItemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<RuleItem> items;
	/**
	 * Null until set; restore taps are ignored until then.
	 */
	private ItemListener itemListener;

	public interface ItemListener {
		void onItemRestore(int index, RuleItem item);
	}

	public ItemAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
	}

	public void setItemListener(ItemListener itemListener) {
		this.itemListener = itemListener;
	}

	public void setItems(ArrayList<RuleItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void clearItems() {
		if (items != null) {
			// Clears the very list object passed to setItems, so the caller's list empties too.
			items.clear();
		}
		notifyDataSetChanged();
	}

	public RuleItem getRuleItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getRuleItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			// Rows are inflated once and then rebound; view lookups are not cached.
			view = inflater.inflate(R.layout.restore_item_layout, parent, false);
		}
		final RuleItem item = getRuleItem(position);
		((TextView) view.findViewById(R.id.name_textview)).setText(item.getLabel());
		((TextView) view.findViewById(R.id.number_textview)).setText(item.getPattern());
		((TextView) view.findViewById(R.id.date_textview)).setText(item.getCategory() + " " + item.getTarget());
		((ImageView) view.findViewById(R.id.check_imageview)).setImageResource(
				item.isChecked() ? R.drawable.cb_checked : R.drawable.cb_unchecked);
		Button restoreButton = (Button) view.findViewById(R.id.restore_button);
		// A restored row's button is disabled, so restore cannot fire twice for it.
		restoreButton.setEnabled(!item.isRestored());
		restoreButton.setText(item.isRestored() ? "Restored" : "Restore");
		// A new listener is set on each bind because row views are recycled; it captures this
		// bind's position and item.
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemListener != null) {
					itemListener.onItemRestore(position, item);
				}
			}
		});
		return view;
	}
}
