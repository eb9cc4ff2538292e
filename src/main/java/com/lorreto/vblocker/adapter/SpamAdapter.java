/*
 * Shows SpamItem entries as rows with a title, a number and a remove icon, and narrows them with a
 * text search. setItems stores one list as both the full set and the shown set. SpamFilter scans
 * the full set on the Filter's worker thread, and publishResults swaps only the shown list, so
 * each search starts again from the full set. Remove clicks go to the SpamActionListener given
 * through setListener.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.SpamItem;

import java.util.ArrayList;
import java.util.List;

public class SpamAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<SpamItem> items;
	private SpamActionListener listener;
	private Filter filter;
	/**
	 * The full set that every search scans. Only setItems replaces it, while items holds whatever
	 * the last search kept.
	 */
	private ArrayList<SpamItem> allItems;

	public SpamAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		filter = new SpamFilter();
	}

	public void setItems(ArrayList<SpamItem> items) {
		this.items = items;
		// Both fields point at the same list, so the adapter shows every entry until a filter
		// runs.
		allItems = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.spam_list_item_layout, null);

			SpamHolder holder = new SpamHolder();

			holder.removeImage = (ImageView) view.findViewById(R.id.remove_imageview);

			holder.nameText = (TextView) view.findViewById(R.id.name_textview);
			holder.numberText = (TextView) view.findViewById(R.id.number_textview);
			holder.countText = (TextView) view.findViewById(R.id.count_notifications);

			view.setTag(holder);
		}

		SpamHolder holder = (SpamHolder) view.getTag();

		final SpamItem item = getItemAt(position);

		if (holder != null && item != null) {
			holder.nameText.setText(item.getSpamTitle());
			holder.numberText.setText(item.getSpamNumber());

			// The handler captures this bind's position and item and reads the listener at click
			// time, so setListener must be called before a remove icon is tapped.
			holder.removeImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onSpamRemove(position, item);
				}
			});
		}
		return view;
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

	public SpamItem getItemAt(int position) {
		return items != null ? items.get(position) : null;
	}

	static class SpamHolder {
		ImageView removeImage;
		TextView nameText;
		TextView numberText;
		TextView countText;
	}

	public void setListener(SpamActionListener listener) {
		this.listener = listener;
	}

	public interface SpamActionListener {
		void onSpamRemove(int position, SpamItem item);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private class SpamFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matching ignores case: the constraint and each title and number are lowered before
			// the contains test, so an empty constraint matches every item. An item whose title
			// and number both match is added once, because the number is tested only when the
			// title misses.
			constraint = constraint.toString().toLowerCase();

			String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();

			final List<SpamItem> list = allItems;

			// With no full set, or an empty one, results keeps null values and a zero count, so
			// publishResults sets items to null and getCount returns 0.
			if (list != null && list.size() > 0) {

				int count = list.size();

				final ArrayList<SpamItem> nlist = new ArrayList<SpamItem>(count);

				for (int i = 0; i < count; i++) {

					String name = list.get(i).getSpamTitle();
					String number = list.get(i).getSpamNumber();

					if (name.toLowerCase().contains(filterString)) {
						nlist.add(list.get(i));
					} else if (number.toLowerCase().contains(filterString)) {
						nlist.add(list.get(i));
					}

				}

				results.values = nlist;
				results.count = nlist.size();

			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces only the shown list and leaves allItems as it was. Positions given to
			// getItemAt and to the remove listener then index the filtered list.
			items = (ArrayList<SpamItem>) results.values;
			notifyDataSetChanged();
		}

	}

}
