/*
 * Backs a single-choice language list: the row at selectedIndex shows a checked radio mark and all
 * other rows an unchecked one. setItems supplies the rows, and getView binds each item's text,
 * reusing recycled views through a holder stored as the view's tag. The selection is a plain index
 * that starts at 0, which callers set and read back through getSelectedItem.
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
import com.lorreto.vblocker.model.StatusItem;

import java.util.ArrayList;

public class LanguageListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private int selectedIndex;

	private ArrayList<StatusItem> items;
	private Context context;

	@Override
	public Object getItem(int position) 
	{
		return getItemAt(position);
	}

	public LanguageListAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only stores the index. Rows redraw with the new mark only when the list calls getView again,
	 * for example after notifyDataSetChanged.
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
	public StatusItem getSelectedItem()
	{
		return getItemAt(selectedIndex);
	}
	
	public void setItems(ArrayList<StatusItem> items) 
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		
		StatusItem item = getItemAt(position);

		// A null view means there is nothing to recycle, so the row is inflated and its children
		// are cached in a holder once.
		if (view == null)
		{
			view = inflater.inflate(R.layout.choose_lang_item_layout, null);
			LanguageViewHolder viewHolder = new LanguageViewHolder();
			viewHolder.numberText = (TextView) view.findViewById(R.id.number_textview);
			viewHolder.nameText = (TextView) view.findViewById(R.id.name_textview);
			viewHolder.checkImage = (ImageView) view.findViewById(R.id.check_imageview);
			view.setTag(viewHolder);
		}

		LanguageViewHolder holder = (LanguageViewHolder) view.getTag();

		if (holder != null && item != null) 
		{
			
			// The mark is set in both branches, so a recycled row never keeps the previous row's
			// state.
			if(selectedIndex == position)
			{
				holder.checkImage.setBackgroundResource(R.drawable.rd_checked);
			}
			else
			{
				holder.checkImage.setBackgroundResource(R.drawable.rd_unchecked);
			}
			
			holder.nameText.setText(item.getText());
		
		}

		return view;
	}

	@Override
	public int getCount() 
	{
		return (items != null)?items.size():0;
	}

	public StatusItem getItemAt(int position) 
	{
		return (items != null)?items.get(position):null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	static class LanguageViewHolder
	{
		private TextView numberText, nameText;
		private ImageView checkImage;
	}

}
