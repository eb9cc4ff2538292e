/*
 * Backs a single-choice list of NamedToggle entries. Each row shows the entry's name and a checked
 * or unchecked icon, depending on whether its position equals the stored selected position.
 * Callers supply the list through setItems and move the selection with setSelectedPosition. That
 * setter only records the index, so the caller must refresh the list for the icons to change.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.NamedToggle;

import java.util.ArrayList;

public class BatteryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Defaults to 0, so the first row shows as checked until a caller sets another index; no range
	 * check is made.
	 */
	private int selectedPosition;
	private ArrayList<NamedToggle> items;

	public BatteryAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public NamedToggle getSelectedItem() {
		// With no list set this returns null; an index outside the list makes ArrayList.get throw.
		return getItemAt(selectedPosition);
	}
	
	public void setItems(ArrayList<NamedToggle> categoryItems) {
		this.items = categoryItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	public NamedToggle getItemAt(int index) {
		return items != null ? items.get(index) : null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final NamedToggle category = getItemAt(position);
		
		// Views are inflated once and their child lookups cached in a holder tag; recycled views
		// skip straight to the binding below.
		if(view == null) {
			view = inflater.inflate(R.layout.battery_item_layout, null);
			
			final BatteryViewHolder holder = new BatteryViewHolder();
			holder.numberText = (TextView) view.findViewById(R.id.number_textview);
			holder.nameText = (TextView) view.findViewById(R.id.name_textview);
			holder.checkIcon = (ImageView) view.findViewById(R.id.check_imageview);
			
			view.setTag(holder);
		}
		
		BatteryViewHolder holder = (BatteryViewHolder) view.getTag();

		if (holder != null && category != null) {

			// Both branches set the icon because a recycled row may still carry the previous row's
			// checked state.
			if(selectedPosition == position) {
				holder.checkIcon.setBackgroundResource(R.drawable.rd_checked);
			} else {
				holder.checkIcon.setBackgroundResource(R.drawable.rd_unchecked);
			}
			
			holder.nameText.setText(category.getName());
		}

		return view;
	}

	static class BatteryViewHolder {
		TextView nameText;
		TextView numberText;
		ImageView checkIcon;
	}

}
