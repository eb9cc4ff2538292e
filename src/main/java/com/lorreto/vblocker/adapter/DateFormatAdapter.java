/*
 * A single-choice list of PairItem date-format options. selectedIndex decides which row shows the
 * checked radio image, and getSelectedItem returns the item at that index. Rows are recycled
 * through a tagged holder, with the secondary text on the name line and the primary text on the
 * number line.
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
import com.lorreto.vblocker.model.PairItem;

import java.util.ArrayList;

public class DateFormatAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private ArrayList<PairItem> items;
	private Context context;
	/**
	 * Defaults to 0, so the first row is marked until a selection is set.
	 */
	private int selectedIndex;

	public DateFormatAdapter(Context context) {
		this.context=context;
		this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * Does not call notifyDataSetChanged, so the visible radio marks move only on the next redraw.
	 */
	public void setSelectedIndex(int selectedIndex){
		this.selectedIndex=selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns null when no items are set; an index past the end of the list throws.
	 */
	public PairItem getSelectedItem() {
		return getItemAt(selectedIndex);
	}

	public void setItems(ArrayList<PairItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PairItem item=(PairItem)getItemAt(position);
		DateFormatViewHolder holder;
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.dateformat_item_layout,null);
			holder=new DateFormatViewHolder();
			holder.numberView=(TextView) convertView.findViewById(R.id.number_textview);
			holder.nameView=(TextView) convertView.findViewById(R.id.name_textview);
			holder.checkView=(ImageView) convertView.findViewById(R.id.check_imageview);
			convertView.setTag(holder);
		}
		holder=(DateFormatViewHolder)convertView.getTag();
		if(holder!=null && item!=null){
			// Every row gets either the checked or the unchecked image, so a recycled row never
			// keeps a stale mark.
			if(selectedIndex==position){
				holder.checkView.setBackgroundResource(R.drawable.rd_checked);
			}else{
				holder.checkView.setBackgroundResource(R.drawable.rd_unchecked);
			}
			holder.nameView.setText(item.getSecondary());
			holder.numberView.setText(item.getPrimary());
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return items!=null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public PairItem getItemAt(int position){
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class DateFormatViewHolder{
		TextView numberView;
		TextView nameView;
		ImageView checkView;
	}
}
