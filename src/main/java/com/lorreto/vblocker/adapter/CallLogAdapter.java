/*
 * Binds a list of CallRecord rows, kept by reference, into call_log_item_layout views. Each bind
 * looks up the text fields again and picks the call-type icon.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.CallRecord;

import java.util.ArrayList;

/**
 * The calls of one number, as CallDetailsActivity fills them: the date is in id, the time in
 * location, the formatted duration in callType and the CallLog type in direction.
 */
public class CallLogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Null until setItems is called; until then getCount reports 0.
	 */
	private ArrayList<CallRecord> items;

	public CallLogAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(ArrayList<CallRecord> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list does.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Recycled views are reused as they are; every field is rewritten below, so nothing
			// from an old row shows through.
			view = inflater.inflate(R.layout.call_log_item_layout, parent, false);
		}
		CallRecord record = items.get(position);
		((TextView) view.findViewById(R.id.date_textview)).setText(record.getId());
		((TextView) view.findViewById(R.id.time_textview)).setText(record.getLocation());
		((TextView) view.findViewById(R.id.duration_textview)).setText(record.getCallType());
		ImageView typeImage = (ImageView) view.findViewById(R.id.call_type_imageview);
		switch (record.getDirection()) {
		case CallLog.Calls.OUTGOING_TYPE:
			typeImage.setImageResource(android.R.drawable.sym_call_outgoing);
			break;
		case CallLog.Calls.MISSED_TYPE:
			typeImage.setImageResource(android.R.drawable.sym_call_missed);
			break;
		// Incoming calls and every other CallLog type, such as rejected or voicemail, show the
		// incoming icon.
		default:
			typeImage.setImageResource(android.R.drawable.sym_call_incoming);
			break;
		}
		return view;
	}
}
