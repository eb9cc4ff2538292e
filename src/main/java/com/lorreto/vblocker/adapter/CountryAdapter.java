/*
 * A list adapter that shows NamedEntry items as rows with a name, a description and a check image
 * reflecting each item's active flag. setAllChecked sets that flag on every item and redraws. Rows
 * are recycled through a tagged CountryViewHolder, and a shared static comparator orders entries
 * by name.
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
import com.lorreto.vblocker.model.NamedEntry;

import java.util.ArrayList;
import java.util.Comparator;

public class CountryAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private ArrayList<NamedEntry> items;
	private Context context;
	private int selectedIndex;

	public CountryAdapter(Context context) {
		this.context=context;
		this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Edits the items in place, so the caller's list sees the new flags.
	 */
	public void setAllChecked(boolean ischecked){
		if(items!=null){
			int size=items.size();
			for(int i=0;i<size;i++){
				NamedEntry c=items.get(i);
				c.setActive(ischecked);
			}
			notifyDataSetChanged();
		}
	}
	
	public void setSelectedIndex(int selectedIndex){
		this.selectedIndex=selectedIndex;
	}
	
	public void setItems(ArrayList<NamedEntry> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	/**
	 * Compares String.valueOf of each name, so a null name sorts as the text "null". Example:
	 * "Chad" against "Chile" is negative because 'a' sorts before 'h'. The comparator returns 1
	 * whenever either entry is null.
	 */
	public static Comparator<NamedEntry> comparator = new Comparator<NamedEntry>(){

		public int compare(NamedEntry o1, NamedEntry o2) {
			 return compareEntries(o1,o2);
		}

		public int compareEntries(final NamedEntry c1, final NamedEntry c2) {
			boolean bothPresent=c1!=null && c2!=null;
			return bothPresent?String.valueOf(c1.getName()).compareTo(String.valueOf(c2.getName())):1;
		}

	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NamedEntry item=(NamedEntry)getItemAt(position);
		CountryViewHolder holder;
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.country_item_layout,null);
			holder=new CountryViewHolder();
			holder.numberView=(TextView) convertView.findViewById(R.id.number_textview);
			holder.nameView=(TextView) convertView.findViewById(R.id.name_textview);
			holder.checkView=(ImageView) convertView.findViewById(R.id.check_imageview);
			convertView.setTag(holder);
		}
		// For a new row this is the holder just tagged; for a recycled row it is the one tagged
		// when that row was inflated.
		holder=(CountryViewHolder)convertView.getTag();
		if(holder!=null && item!=null){
			if(item.isActive()){
				holder.checkView.setBackgroundResource(R.drawable.cb_checked);
			}else{
				holder.checkView.setBackgroundResource(R.drawable.cb_unchecked);
			}
			holder.nameView.setText(item.getName());
			holder.numberView.setText(item.getDescription());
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

	/**
	 * Returns null when no list has been set; an out-of-range position still throws.
	 */
	public NamedEntry getItemAt(int position){
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class CountryViewHolder{
		TextView numberView;
		TextView nameView;
		ImageView checkView;
	}
}
