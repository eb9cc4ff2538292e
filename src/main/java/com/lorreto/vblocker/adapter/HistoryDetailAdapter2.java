/*
 * Shows a list of history entries held as ContactItem, each row with a name, a number, a time, a
 * date, an optional message and a remove button. getView reuses rows through HistoryViewHolder and
 * formats the time and date lazily. A stored value of "0" is replaced by a formatted string
 * written back into the item, so later binds reuse that string. Remove taps go to the
 * HistoryActionListener along with the row position and the item.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class HistoryDetailAdapter2 extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ContactItem> items;
	private HistoryActionListener listener;

	public HistoryDetailAdapter2(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	/**
	 * @param items the items to set
	 */
	public void setItems(ArrayList<ContactItem> items) { 
        // Replaces the whole list and asks the list view to rebind every visible row.
        this.items = items;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return this.items != null ? items.size() : 0;
	}

	public ContactItem getItemAt(int position) {
		// Returns null before setItems; with a list, an out-of-range position throws.
		return this.items != null ? items.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		/* Constructing layout by set of items */
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.history_detail_item_layout, null);
			
			HistoryViewHolder holder = new HistoryViewHolder();
			holder.removeButton = (ImageView) convertView.findViewById(R.id.remove_imageview);
			holder.nameView = (TextView) convertView.findViewById(R.id.name_textview);
			holder.numberView = (TextView) convertView.findViewById(R.id.number_textview);
			holder.messageView = (TextView) convertView.findViewById(R.id.message_textview);
			holder.timeView = (TextView) convertView.findViewById(R.id.time_textview);
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textview);
			
			convertView.setTag(holder);
		}
		
		/* Constructing view by item parameters */
		final HistoryViewHolder holder = (HistoryViewHolder) convertView.getTag();
		final ContactItem item = getItemAt(position);

		// When no list is set, rows are left as they were inflated or recycled.
		if (holder != null && item != null) {
			holder.nameView.setText(item.getName());
			holder.numberView.setText(item.getPhone());
			// "0" marks a time that has not been formatted yet, and getTimestamp must be non-null
			// because equals is called on it. The parsed text is getEmail, a space, then
			// getOrganization; together it must fit the pattern of day, short month name and
			// four-digit year, followed by hour 1-24, minutes, seconds and milliseconds separated
			// by colons.
			if (item.getTimestamp().equals("0")) {
				item.setTimestamp(VBlockerUtils.formatMessageDate(context, DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", item.getEmail() + " " + item.getOrganization())));
			}
			holder.timeView.setText(item.getTimestamp());
			// Same sentinel for the date cell, formatted with the date format from
			// PreferenceStore; once the item is set, a later change to that preference does not
			// reformat it.
			if (item.getModified().equals("0")) {
				item.setModified(VBlockerUtils.formatDate(DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", item.getEmail() + " " + item.getOrganization()), PreferenceStore.getDateFormat(context)));
			}
			holder.dateView.setText(item.getModified());

			// Entries whose address is "call" carry no message, so the view is hidden; the other
			// branch must set VISIBLE again because rows are recycled.
			if ("call".equals(item.getAddress())) {
				holder.messageView.setVisibility(View.GONE);
			} else {
				holder.messageView.setVisibility(View.VISIBLE);
				// A non-empty title is treated as the search text and highlighted inside the note.
				if (!TextUtils.isEmpty(item.getTitle())) {
					holder.messageView.setText(VBlockerUtils.highlightSearchMatchRed(item.getNote(), item.getTitle()));
				} else {
					holder.messageView.setText(item.getNote());
				}
			}
			
			holder.removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is not null-checked, so setListener must run before any remove
					// tap; the position used is the one captured at this bind.
					listener.onRemove(position, item);
				}
			});

		}

		return convertView;
	}
	public void setListener(HistoryActionListener listener) {
		this.listener = listener;
	}

	static class HistoryViewHolder {

		ImageView removeButton;
		TextView nameView;
		TextView numberView;
		TextView messageView;
		TextView timeView;
		TextView dateView;
	}

	public interface HistoryActionListener {

		public void onRemove(int position, ContactItem item);
	}

}
