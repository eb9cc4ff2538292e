/*
 * Lists notification tones, with a radio icon marking the tone at selectedPosition and a play
 * button that reports its row through ToneClickListener. setTones installs the list and redraws.
 * The selection is only a stored index, so setSelectedPosition needs a following
 * notifyDataSetChanged to move the radio mark.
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
import com.lorreto.vblocker.model.TextItem;

import java.util.ArrayList;

public class ToneListAdapter extends BaseAdapter {

	private ArrayList<TextItem> tones = null;

	private Context context = null;
	private LayoutInflater inflater = null;

	private ToneClickListener listener = null;
	/**
	 * Starts at 0, so the first tone counts as selected until changed. With an empty list,
	 * getSelectedTone then throws from ArrayList.get.
	 */
	private int selectedPosition = 0;

	public static interface ToneClickListener {
		public void onPlayClicked(int position, TextItem item);
	}

	public ToneListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Returns null when no list has been set, and throws for an index outside the list.
	 */
	public TextItem getSelectedTone() {
		return getTone(selectedPosition);
	}

	public void setTones(ArrayList<TextItem> tones) {
		this.tones = tones;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ToneViewHolder holder;
		final TextItem item = getTone(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notification_tone_item_layout, null);
			holder = new ToneViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.name_textview);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_imageview);
			holder.playIcon = (ImageView) convertView.findViewById(R.id.play_imageview);
			convertView.setTag(holder);
		}

		holder = (ToneViewHolder) convertView.getTag();

		if (holder != null && item != null) {
			// The content is upper-cased in the default locale, with underscores turned into
			// spaces, so "soft_bell" shows as "SOFT BELL".
			holder.titleText.setText(item.getContent().toUpperCase().replace("_", " "));

			if (selectedPosition == position) {
				holder.checkIcon.setBackgroundResource(R.drawable.rd_checked);
			} else {
				holder.checkIcon.setBackgroundResource(R.drawable.rd_unchecked);
			}

			// The listener is set again on each bind, so a recycled row reports its current
			// position and item rather than old ones.
			holder.playIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPlayClicked(position, item);
					}
				}
			});
		}

		return convertView;
	}

	public void setListener(ToneClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return (tones != null) ? tones.size() : 0;
	}

	public TextItem getTone(int position) {
		return (tones != null) ? tones.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getTone(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when tones are reordered or removed.
		return position;
	}

	static class ToneViewHolder {
		TextView titleText = null;
		ImageView checkIcon = null;
		ImageView playIcon = null;
	}

}
