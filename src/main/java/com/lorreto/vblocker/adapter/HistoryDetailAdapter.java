/*
 * Lists MessageItem history entries, showing subject, body, a formatted time and date, and, unless
 * the entry is a call, its status text. The time and date strings are computed on first display
 * and written back into the item's rank and score fields, so later redraws reuse them. A tap on a
 * row's remove icon is passed, with its position and item, to the listener set through
 * setOnItemClickListener.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class HistoryDetailAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private HistoryItemClickListener listener;

	private ArrayList<MessageItem> items;

	public HistoryDetailAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the caller's list reference as is and redraws; passing null makes getCount report an
	 * empty list.
	 */
	public void setItems(ArrayList<MessageItem> blockerList) {
		this.items = blockerList;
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

	public MessageItem getItemAt(int index) {
		return items != null ? items.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.history_detail_item_layout, null);

			HistoryDetailViewHolder holder = new HistoryDetailViewHolder();
			holder.removeIcon = (ImageView) view
					.findViewById(R.id.remove_imageview);
			holder.nameText = (TextView) view.findViewById(R.id.name_textview);
			holder.numberText = (TextView) view
					.findViewById(R.id.number_textview);
			holder.messageText = (TextView) view
					.findViewById(R.id.message_textview);
			holder.timeText = (TextView) view.findViewById(R.id.time_textview);
			holder.dateText = (TextView) view.findViewById(R.id.date_textview);

			view.setTag(holder);
		}

		HistoryDetailViewHolder holder = (HistoryDetailViewHolder) view
				.getTag();

		final MessageItem message = getItemAt(position);

		if (holder != null && message != null) {

			holder.nameText.setText(message.getSubject());
			holder.numberText.setText(message.getBody());

			// A rank of "0" marks a time not yet formatted. The date text and the thread-id text,
			// joined by a space, must match "d MMM yyyy kk:mm:ss:SSS". The parsed millis are
			// formatted by VBlockerUtils and cached in rank, which mutates the shared item.
			if (message.getRank().equals("0")) {
				message.setRank(VBlockerUtils.formatMessageDate(
						context,
						DateUtil.parseDateMillis(
								"d MMM yyyy kk:mm:ss:SSS",
								message.getDate() + " " + message.getThreadId())));
			}
			holder.timeText.setText(message.getRank());

			// The date column works the same way, but uses the date format chosen in
			// PreferenceStore and caches the result in score.
			if (message.getScore().equals("0")) {
				message.setScore(VBlockerUtils.formatDate(
						DateUtil.parseDateMillis(
								"d MMM yyyy kk:mm:ss:SSS",
								message.getDate() + " " + message.getThreadId()),
						PreferenceStore.getDateFormat(context)));
			}
			holder.dateText.setText(message.getScore());

			// Entries whose address is "call" have no message text, so the status view is hidden;
			// the else branch must restore it because rows are recycled.
			if("call".equals(message.getAddress()))
				holder.messageText.setVisibility(View.GONE);
			else {
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(message.getStatus());
			}

			// The listener is called without a null check, so setOnItemClickListener must run
			// before any remove icon can be tapped. Each bind sets a new handler, replacing the
			// old one, that captures this row's position and item.
			holder.removeIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onItemClick(position, message);
				}
			});
		}

		return view;
	}

	static class HistoryDetailViewHolder {
		TextView nameText;
		TextView numberText;
		TextView messageText;
		TextView timeText;
		TextView dateText;
		ImageView removeIcon;
	}

	public interface HistoryItemClickListener {
		public void onItemClick(int position, MessageItem item);
	}

	public void setOnItemClickListener(HistoryItemClickListener listener) {
		this.listener = listener;
	}

}
