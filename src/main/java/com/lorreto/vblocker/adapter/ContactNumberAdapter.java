/*
 * A list adapter that shows ProfileInfo entries as selectable number rows. getView recycles rows
 * through a tagged ContactNumberViewHolder and shows each row checked or unchecked from
 * isVerified. Premium entries get an overlay background and an already-added label; when check
 * boxes are on, they also get a remove button that reports the position and entry to a
 * RemoveListener. selectAll sets the verified flag on every non-premium entry. The list is held by
 * reference, so getContacts returns the very list that was set, including selectAll's edits.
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

public class ContactNumberAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private ArrayList<ProfileInfo> contacts;
	private Context context;
	private RemoveListener removeListener;
	/**
	 * Affects only the remove button on premium rows; the setter does not redraw, so a change
	 * shows on the next bind.
	 */
	private boolean showCheckBoxes;
	public ContactNumberAdapter(Context context) {
		this.context=context;
		this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public ArrayList<ProfileInfo> getContacts() {
		return contacts;
	}
	
	public void setShowCheckBoxes(boolean showCheckBoxes){
		this.showCheckBoxes=showCheckBoxes;
	}
	
	public void setOnRemoveListener(RemoveListener removeListener){
		this.removeListener=removeListener;
	}
	
	public void setContacts(ArrayList<ProfileInfo> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	/**
	 * Changes the entries in place, then redraws once after the loop.
	 */
	public void selectAll(boolean ischecked){
		if(contacts!=null){
			int size=contacts.size();
			for(int i=0;i<size;i++){
				ProfileInfo c=contacts.get(i);
				// Premium entries keep their verified flag, so select-all never checks or unchecks
				// them.
				if(!c.isPremium()){
					c.setVerified(ischecked);
				}
			}
		
			notifyDataSetChanged();
		}
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ProfileInfo contact=(ProfileInfo)getContact(position);
		ContactNumberViewHolder holder;
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.contact_number_item_layout,null);
			holder=new ContactNumberViewHolder();
			holder.numberView=(TextView) convertView.findViewById(R.id.contact_number_textview);
			holder.nameView=(TextView) convertView.findViewById(R.id.contact_name_textview);
			holder.checkView=(ImageView) convertView.findViewById(R.id.contact_check_imageview);
			holder.dateView=(TextView) convertView.findViewById(R.id.contact_date_textview);
			holder.messageView=(TextView) convertView.findViewById(R.id.contact_message_textview);
			holder.alreadyAddedView=(TextView) convertView.findViewById(R.id.contact_already_added_textview);
			holder.parentView=(RelativeLayout) convertView.findViewById(R.id.contact_parent_view);
			holder.removeView=(ImageView) convertView.findViewById(R.id.contact_remove_imageview);
			convertView.setTag(holder);
		}
		// Reads the holder back from the tag for both newly inflated and recycled rows.
		holder=(ContactNumberViewHolder)convertView.getTag();
		if(holder!=null && contact!=null){
			// Background, label and remove button are set in both branches, because a recycled row
			// may still show the other kind of entry.
			if(contact.isPremium()){
				holder.parentView.setBackgroundColor(context.getResources().getColor(R.color.overlay_color));
				holder.alreadyAddedView.setVisibility(View.VISIBLE);
				if(showCheckBoxes){
					holder.removeView.setVisibility(View.VISIBLE);
				}else{
					holder.removeView.setVisibility(View.GONE);
				}
				
			}else{
				holder.parentView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.all_listview_selector));
				holder.alreadyAddedView.setVisibility(View.GONE);
				holder.removeView.setVisibility(View.GONE);
			}
			if(contact.isVerified()){
				holder.checkView.setBackgroundResource(R.drawable.cb_checked);
			}else{
				holder.checkView.setBackgroundResource(R.drawable.cb_unchecked);
			}
			if(!TextUtils.isEmpty(contact.getNickname())){
				holder.nameView.setText(contact.getNickname());
			}else{
				holder.nameView.setText(BlockerApplication.getUnknownString());
			}
			
			holder.numberView.setText(contact.getUid());
			// The avatar text is parsed as a millisecond timestamp, and the level field caches the
			// formatted date, with "0" meaning not yet formatted. Once formatted, later binds skip
			// the parsing, and a changed date-format preference does not reach entries that were
			// already formatted.
			if(!TextUtils.isEmpty(contact.getAvatar())){
				holder.dateView.setVisibility(View.VISIBLE);
				try{
					
					if(contact.getLevel().equals("0")){
						contact.setLevel(VBlockerUtils.formatDate(Long.parseLong(contact.getAvatar()),PreferenceStore.getDateFormat(context)));
					}
				
					holder.dateView.setText(contact.getLevel());
				}catch(Exception ex){
					// Falls back to the current time when the stored value is not a timestamp
					if(contact.getLevel().equals("0")){
						contact.setLevel(VBlockerUtils.formatDate(System.currentTimeMillis(),PreferenceStore.getDateFormat(context)));
					}
					holder.dateView.setText(contact.getLevel());
				}
			}else{
				holder.dateView.setVisibility(View.GONE);
			}
			
			
			// A placeholder reading "is null" is treated the same as an empty one and hides the
			// message line.
			if(!TextUtils.isEmpty(contact.getPlaceholder()) && !contact.getPlaceholder().equals("is null")){
				holder.messageView.setVisibility(View.VISIBLE);
				holder.messageView.setText(contact.getPlaceholder());	
			}else{
				holder.messageView.setVisibility(View.GONE);
			}
			
			// A new listener is set on every bind, so it captures this row's current position and
			// entry and replaces the one from the row's previous use.
			holder.removeView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(removeListener!=null){
						removeListener.onRemove(position,contact);
					}
				}
			});
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return contacts!=null?contacts.size():0;
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	public ProfileInfo getContact(int position){
		// Returns null when no list has been set; an out-of-range position still throws from
		// ArrayList.get.
		return contacts!=null?contacts.get(position):null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the row's views in the convertView tag so that recycled rows skip findViewById.
	 */
	static class ContactNumberViewHolder{
		TextView numberView;
		TextView nameView;
		ImageView checkView;
		TextView dateView;
		TextView messageView;
		TextView alreadyAddedView;
		RelativeLayout parentView;
		ImageView removeView;
	}

	/**
	 * Receives the adapter position and the entry of a premium row whose remove button was tapped.
	 */
	public interface RemoveListener{
		void onRemove(final int position,final ProfileInfo contact);
	}
}
