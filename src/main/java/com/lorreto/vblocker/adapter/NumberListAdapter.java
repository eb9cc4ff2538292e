/*
 * Backs a checkable list of ProfileInfo numbers, where each row's checkbox follows isVerified and
 * premium rows are drawn as already added on an overlay background. selectAll sets the verified
 * flag of every non-premium item and redraws. getView binds the name, the number, an optional date
 * and an optional message, and caches the formatted date on the item. In selection mode, premium
 * rows show a remove icon whose tap is passed to the ContactClickListener with that row's position
 * and item.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.ProfileInfo;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class NumberListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private ContactClickListener itemClickListener;
	private boolean selectionMode;

	private ArrayList<ProfileInfo> items;
	private Context context;

	@Override
	public Object getItem(int position) 
	{
		return getItemAt(position);
	}

	public NumberListAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ArrayList<ProfileInfo> getItems()
	{
		return items;
	}

	public void setItems(ArrayList<ProfileInfo> items) 
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the flag, which takes effect on the next getView pass, so callers refresh the
	 * list to apply it.
	 */
	public void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
	}
	
	/**
	 * Premium items keep their verified flag, so selectAll(false) leaves their boxes as they were.
	 * With no list set, nothing changes and no redraw is requested.
	 */
	public void selectAll(boolean checked)
	{
		
		if(items != null)		
		{
			for(int index = 0, count = items.size(); index < count; index++)
			{	
				ProfileInfo profile = items.get(index);
				if(!profile.isPremium())
					profile.setVerified(checked);
			}
			notifyDataSetChanged();
		}
			
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) 
	{
		
		final ProfileInfo item = getItemAt(position);

		if (view == null)
		{
			view = inflater.inflate(R.layout.call_number_item_layout, null);
			NumberViewHolder viewHolder = new NumberViewHolder();
			viewHolder.numberText = (TextView) view.findViewById(R.id.call_number_textview);
			viewHolder.nameText = (TextView) view.findViewById(R.id.call_name_textview);
			viewHolder.checkImage = (ImageView) view.findViewById(R.id.call_check_imageview);
			viewHolder.dateText = (TextView) view.findViewById(R.id.call_date_textview);
			viewHolder.messageText = (TextView) view.findViewById(R.id.call_message_textview);
			viewHolder.alreadyAddedText  = (TextView) view.findViewById(R.id.call_already_added_textview);
			viewHolder.parentView  = (RelativeLayout) view.findViewById(R.id.call_parent_view);
			viewHolder.removeImage = (ImageView) view.findViewById(R.id.call_remove_imageview);
			view.setTag(viewHolder);
		}

		NumberViewHolder holder = (NumberViewHolder) view.getTag();

		if (holder != null && item != null) 
		{	
			
			// Every branch sets the background, the label and the remove icon, so recycled rows
			// carry nothing over from their previous item.
			if(item.isPremium())
			{
				holder.parentView.setBackgroundColor(context.getResources().getColor(R.color.overlay_color));
				holder.alreadyAddedText.setVisibility(View.VISIBLE);
				if(selectionMode)
				{
					holder.removeImage.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.removeImage.setVisibility(View.GONE);
				}
				
			}
			else
			{
				holder.parentView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.all_listview_selector));
				holder.alreadyAddedText.setVisibility(View.GONE);	
				holder.removeImage.setVisibility(View.GONE);
			}
			
			if(item.isVerified())
			{
				holder.checkImage.setBackgroundResource(R.drawable.cb_checked);
			}
			else
			{
				holder.checkImage.setBackgroundResource(R.drawable.cb_unchecked);
			}
			
			
			// An empty nickname falls back to the application's unknown-caller text.
			if(!TextUtils.isEmpty(item.getNickname()))
			{
				holder.nameText.setText(item.getNickname());
			}
			else
			{
				holder.nameText.setText(BlockerApplication.getUnknownString());
			}
			
			holder.numberText.setText(item.getUid());
			
			// The avatar field holds the date as a millisecond string; when it is empty, the date
			// line is hidden.
			if(!TextUtils.isEmpty(item.getAvatar()))
			{
				
				holder.dateText.setVisibility(View.VISIBLE);
				
				try
				{		
					// A level of "0" means the date is not formatted yet, and the result is stored
					// in level so later passes skip the parse.
					if(item.getLevel().equals("0"))
					{
						item.setLevel(VBlockerUtils.formatDate(Long.parseLong(item.getAvatar()), PreferenceStore.getDateFormat(context)));
					}
					
					holder.dateText.setText(item.getLevel());
				}
				catch (Exception e)
				{
					// If the avatar is not a number, for example "abc", Long.parseLong throws and
					// the current time is formatted and cached instead. That row then keeps
					// showing the date of its first display.
					if(item.getLevel().equals("0"))
					{
						item.setLevel(VBlockerUtils.formatDate(System.currentTimeMillis(), PreferenceStore.getDateFormat(context)));
					}
					holder.dateText.setText(item.getLevel());
				}			
			}
			else
			{
				holder.dateText.setVisibility(View.GONE);
			}
			
			// The literal text "is null" counts as no message, the same as an empty one.
			if(!TextUtils.isEmpty(item.getPlaceholder()) && !item.getPlaceholder().equals("is null"))
			{
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(item.getPlaceholder());
			}
			else
			{
				holder.messageText.setVisibility(View.GONE);
			}
			
			// The handler is rebound on each pass to capture this row's position and item. The
			// icon is visible only for premium rows in selection mode.
			holder.removeImage.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					if(itemClickListener != null)
						itemClickListener.onItemClick(position, item);					
				}
			});
			
		}

		return view;
	}

	@Override
	public int getCount() 
	{	
		return (items != null)?items.size():0;
	}

	public ProfileInfo getItemAt(int position) 
	{
		// Also returns null for an empty list; otherwise an out-of-range index throws from
		// ArrayList.get.
		return (items != null && items.size() > 0)?items.get(position):null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public void setItemClickListener(ContactClickListener itemClickListener)
	{
		this.itemClickListener = itemClickListener;
	}
	
	public interface ContactClickListener
	{
		void onItemClick(int position, ProfileInfo item);
	}

	static class NumberViewHolder
	{
		private TextView numberText, nameText, dateText, messageText, alreadyAddedText;
		private ImageView checkImage, removeImage;
		private RelativeLayout parentView;
	}
}
