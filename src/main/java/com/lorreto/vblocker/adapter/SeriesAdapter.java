/*
 * Lists NameValuePair entries as rows that show the pair's value as the name and its name as a
 * count, each with a remove icon. getView inflates or reuses a row, attaches a holder and hands
 * off to bindView. bindView fills the texts and wires the remove icon to the SeriesActionListener
 * given through setListener. The list comes only from setItems, which also redraws the list.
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
import com.lorreto.vblocker.model.NameValuePair;

import java.util.ArrayList;

public class SeriesAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<NameValuePair> items;

	private SeriesActionListener listener;

	public SeriesAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(ArrayList<NameValuePair> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.series_item_layout, null);
		}

		// A fresh holder is made and tagged on every call, for new and recycled rows alike, so
		// bindView always finds one for the current views.
		SeriesHolder holder = new SeriesHolder();

		holder.nameText = (TextView) view.findViewById(R.id.series_name_textview);
		holder.countText = (TextView) view.findViewById(R.id.series_count_textview);

		holder.removeImage = (ImageView) view.findViewById(R.id.series_item_remove_imageview);

		view.setTag(holder);

		bindView(position, view);

		return view;
	}

	public void bindView(final int position, View view) {
		SeriesHolder holder = (SeriesHolder) view.getTag();
		final NameValuePair item = getItemAt(position);

		if (holder != null && item != null) {
			holder.nameText.setText(item.getValue());
			holder.countText.setText(item.getName());

			// Only the exact string "0" hides the count, and INVISIBLE keeps its space so the name
			// sits in the same place as on rows with a count.
			if ("0".equals(item.getName())) {
				holder.countText.setVisibility(View.INVISIBLE);
			} else {
				holder.countText.setVisibility(View.VISIBLE);
			}

			// The handler captures this bind's position and item, and each bind replaces it, so a
			// click reports the entry the row currently shows. The listener is read at click time,
			// and with none set the click does nothing.
			holder.removeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSeriesRemove(position, item);
					}
				}
			});

		}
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
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public NameValuePair getItemAt(int position) {
		// Positions must lie in 0 to getCount()-1; with no list set it returns null and bindView
		// skips the row.
		return items != null ? items.get(position) : null;
	}

	public void setListener(SeriesActionListener listener) {
		this.listener = listener;
	}

	static class SeriesHolder {
		TextView nameText;
		TextView countText;

		ImageView removeImage;
	}

	public interface SeriesActionListener {

		void onSeriesRemove(int position, NameValuePair item);
	}

}
