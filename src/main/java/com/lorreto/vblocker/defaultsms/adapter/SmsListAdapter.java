/*
 * Binds a list of ContactInfo rows, given through setItems, to recycled row views whose subviews
 * are cached in an SmsCallback holder. A row shows name or number, body with smileys, date, photo
 * and a blocked mark. Outgoing rows hide the name and align right. A row that is not loaded yet is
 * handed to SmsTaskQueue with its holder. The queue fills in the block flag and then refreshes the
 * screen given as context, which redraws the rows through this adapter.
 */
package com.lorreto.vblocker.defaultsms.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.defaultsms.SmileyParser;
import com.lorreto.vblocker.defaultsms.model.ContactInfo;
import com.lorreto.vblocker.tasks.SmsTaskQueue;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * Rows of SMS: the conversations with their newest message, or the messages of one
 * conversation (sent ones on the right). A row whose block flag is not loaded yet goes to
 * SmsTaskQueue, which refreshes the screen when it is.
 */
public class SmsListAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Null until setItems is first called, which getCount treats as an empty list.
	 */
	private ArrayList<ContactInfo> items;

	/** The context is the screen that SmsTaskQueue refreshes: HomeActivity or ConversationListActivity. */
	public SmsListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setItems(ArrayList<ContactInfo> list) {
		items = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public ContactInfo getItem(int position) {
		// Reached only through getCount, so items is already set when this runs.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SmsCallback holder;
		// The views are looked up once per new row and kept in the tag, so recycled rows skip the
		// lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sms_list_item_layout, parent, false);
			holder = new SmsCallback();
			holder.photoView = (ImageView) convertView.findViewById(R.id.sms_photo_imageview);
			holder.nameView = (TextView) convertView.findViewById(R.id.sms_name_textview);
			holder.bodyView = (TextView) convertView.findViewById(R.id.sms_body_textview);
			holder.dateView = (TextView) convertView.findViewById(R.id.sms_date_textview);
			holder.blockedView = (TextView) convertView.findViewById(R.id.sms_blocked_textview);
			convertView.setTag(holder);
		} else {
			holder = (SmsCallback) convertView.getTag();
		}

		ContactInfo info = getItem(position);
		// Shows the number when the row has no contact name.
		holder.nameView.setText(!TextUtils.isEmpty(info.getName()) ? info.getName() : info.getNumber());
		// Sent messages hide the name, which leaves room for right-aligned text.
		holder.nameView.setVisibility(info.outgoing ? View.GONE : View.VISIBLE);
		holder.bodyView.setText(info.body != null ? SmileyParser.getInstance(context).addSmileys(info.body) : "");
		holder.dateView.setText(VBlockerUtils.formatMessageDate(context, info.date));
		int gravity = info.outgoing ? Gravity.RIGHT : Gravity.LEFT;
		holder.bodyView.setGravity(gravity);
		holder.dateView.setGravity(gravity);

		// The thumbnail is decoded once and kept on the ContactInfo, so scrolling back to the row
		// does not decode it again.
		if (info.photo == null && info.photoThumbnail != null) {
			info.photo = BitmapFactory.decodeByteArray(info.photoThumbnail, 0, info.photoThumbnail.length);
		}
		holder.photoView.setImageBitmap(info.photo);
		// The photo view is hidden when there is no photo, instead of leaving an empty gap.
		holder.photoView.setVisibility(info.photo != null ? View.VISIBLE : View.GONE);
		holder.blockedView.setVisibility(info.isBlocked() ? View.VISIBLE : View.GONE);

		// A row without a number (a draft) never loads, so it is not queued.
		if (!info.isLoaded() && !TextUtils.isEmpty(info.getNumber())) {
			// Passes the holder so the queue can see which row's views it loads into; a row may be
			// queued again each time it is drawn until it is loaded.
			SmsTaskQueue.getInstance().start(context, info, holder);
		}
		return convertView;
	}

	/** The views of one row; SmsTaskQueue takes it with the row it loads. */
	public static class SmsCallback {
		ImageView photoView;
		TextView nameView;
		TextView bodyView;
		TextView dateView;
		TextView blockedView;
	}
}
