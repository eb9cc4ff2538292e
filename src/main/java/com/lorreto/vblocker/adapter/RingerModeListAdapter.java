/*
 * Backs a single-choice ringer-mode list: the row at selectedIndex shows a checked radio mark and
 * every other row an unchecked one. setItems supplies LabelItem rows, and getView binds each
 * item's value text while reusing recycled views through a holder kept as the view's tag. The
 * selection starts at index 0 and is read back through getSelectedItem.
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
import com.lorreto.vblocker.model.LabelItem;

import java.util.ArrayList;

public class RingerModeListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private int selectedIndex;

	private ArrayList<LabelItem> items;
	private Context context;

	@Override
	public Object getItem(int position) 
	{
		return getItemAt(position);
	}

	public RingerModeListAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Stores the index without redrawing, so the marks change only on the next getView pass.
	 */
	public void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}
	
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}
	
	/**
	 * Returns null when no list is set; an index past the end throws from ArrayList.get.
	 */
	public LabelItem getSelectedItem()
	{
		return getItemAt(selectedIndex);
	}
	
	public void setItems(ArrayList<LabelItem> items) 
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		
		LabelItem item = getItemAt(position);

		// Inflates the row and caches its child views only when there is no recycled view to
		// reuse.
		if (view == null)
		{
			view = inflater.inflate(R.layout.ringermode_item_layout, null);
			RingerModeViewHolder viewHolder = new RingerModeViewHolder();
			viewHolder.numberText = (TextView) view.findViewById(R.id.number_textview);
			viewHolder.nameText = (TextView) view.findViewById(R.id.name_textview);
			viewHolder.checkImage = (ImageView) view.findViewById(R.id.check_imageview);
			view.setTag(viewHolder);
		}

		RingerModeViewHolder holder = (RingerModeViewHolder) view.getTag();

		if (holder != null && item != null) 
		{
			
			// Both branches set the mark, so recycled rows drop the previous row's state.
			if(selectedIndex == position)
			{
				holder.checkImage.setBackgroundResource(R.drawable.rd_checked);
			}
			else
			{
				holder.checkImage.setBackgroundResource(R.drawable.rd_unchecked);
			}
			
			holder.nameText.setText(item.getValue());
		
		}

		return view;
	}

	@Override
	public int getCount() 
	{
		return (items != null)?items.size():0;
	}

	public LabelItem getItemAt(int position) 
	{
		return (items != null)?items.get(position):null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	static class RingerModeViewHolder
	{
		private TextView numberText, nameText;
		private ImageView checkImage;
	}

}
