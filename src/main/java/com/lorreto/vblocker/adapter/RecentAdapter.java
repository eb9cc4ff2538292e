/*
 * Shows call-log rows from a list the owner builds, choosing the row layout from each holder's
 * code and reusing call views through RecentViewHolder. allItems keeps the full list while items
 * is what is shown. RecentFilter builds a new list from allItems and publishResults swaps it into
 * items, so clearing the filter brings everything back. Detail and more taps go to the registered
 * OnItemActionListener with the row's SettingsData.
 */
package com.lorreto.vblocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.model.ResultHolder;
import com.lorreto.vblocker.model.SettingsData;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * Call-log rows grouped by day. A holder's code says what its row is: 0 a day header (the label
 * is its message), 1 a call, 2 an ad. The filter reads its text as a call type (0 all, or a
 * CallLog.Calls.TYPE value) when the type filter is on, else as a number or name to search for.
 */
public class RecentAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private LayoutInflater inflater;
	private OnItemActionListener actionListener;
	/**
	 * The full list from setItems, and the filter's only source.
	 */
	private ArrayList<ResultHolder> allItems;
	/**
	 * What the list shows: allItems itself or the last filter result.
	 */
	private ArrayList<ResultHolder> items;
	/**
	 * Read when filtering starts, so a change only affects the next filter call.
	 */
	private boolean typeFilter;
	private Filter filter;

	public interface OnItemActionListener {
		void onItemClick(SettingsData item);

		void onMoreClick(SettingsData item);
	}

	public RecentAdapter(Activity activity) {
		context = activity;
		inflater = LayoutInflater.from(activity);
	}

	public void setOnItemActionListener(OnItemActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * The list is kept by reference and shown whole until the next filter.
	 */
	public void setItems(ArrayList<ResultHolder> items) {
		allItems = items;
		this.items = items;
		notifyDataSetChanged();
	}

	public ResultHolder getResultHolder(int position) {
		return items.get(position);
	}

	public void setTypeFilter(boolean typeFilter) {
		this.typeFilter = typeFilter;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getResultHolder(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every code that getItemViewType can return; codes 0 to 2 fit.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return getResultHolder(position).getCode();
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers and ads are not clickable as list items.
		return getItemViewType(position) == 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ResultHolder holder = getResultHolder(position);
		if (holder.getCode() == 2) {
			// Ad rows are built by AdViewHelper, which receives the recycled view and the
			// position.
			return AdViewHelper.getNativeAdView(context, position, view, parent,
					"ca-app-pub-0000000000000000/0000000000");
		}
		if (holder.getCode() == 0) {
			// A recycled view can be reused here as is because getItemViewType keeps header views
			// apart from call views.
			if (view == null) {
				view = inflater.inflate(R.layout.recent_header_item_layout, parent, false);
			}
			((TextView) view.findViewById(R.id.header_textview)).setText(holder.getMessage());
			return view;
		}

		RecentViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.recent_item_layout, parent, false);
			viewHolder = new RecentViewHolder();
			viewHolder.typeImage = (ImageView) view.findViewById(R.id.call_type_imageview);
			viewHolder.nameText = (TextView) view.findViewById(R.id.name_textview);
			viewHolder.numberText = (TextView) view.findViewById(R.id.number_textview);
			viewHolder.timeText = (TextView) view.findViewById(R.id.time_textview);
			viewHolder.durationText = (TextView) view.findViewById(R.id.duration_textview);
			viewHolder.detailsImage = (ImageView) view.findViewById(R.id.details_imageview);
			viewHolder.moreImage = (ImageView) view.findViewById(R.id.more_imageview);
			view.setTag(viewHolder);
		} else {
			viewHolder = (RecentViewHolder) view.getTag();
		}

		final SettingsData item = holder.getSettings();
		// The contact name is looked up once and kept on the item, where the details screen and
		// the more-options actions read it.
		if (item.getPlaceholder() == null) {
			// If the lookup returns null, the check runs again on the next bind.
			item.setPlaceholder(VBlockerUtils.getContactName(context, item.getHeader()));
		}
		viewHolder.nameText.setText(item.getPlaceholder());
		String label = item.getExtraData();
		// With an extra label, the number line reads label, two spaces, then the number, e.g.
		// "Home  5551234".
		viewHolder.numberText.setText(TextUtils.isEmpty(label) ? item.getHeader() : label + "  " + item.getHeader());
		viewHolder.timeText.setText(item.getTag());
		viewHolder.durationText.setText(item.getFooter());
		// retryCount carries the CallLog call type; incoming and other types share the incoming
		// icon.
		switch (item.getRetryCount()) {
		case CallLog.Calls.OUTGOING_TYPE:
			viewHolder.typeImage.setImageResource(android.R.drawable.sym_call_outgoing);
			break;
		case CallLog.Calls.MISSED_TYPE:
			viewHolder.typeImage.setImageResource(android.R.drawable.sym_call_missed);
			break;
		default:
			viewHolder.typeImage.setImageResource(android.R.drawable.sym_call_incoming);
			break;
		}
		// Listeners are set on every bind since views are recycled, and each one captures this
		// row's item.
		viewHolder.detailsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onItemClick(item);
				}
			}
		});
		viewHolder.moreImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onMoreClick(item);
				}
			}
		});
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			// One filter per adapter, created on the first request.
			filter = new RecentFilter();
		}
		return filter;
	}

	/**
	 * Row creation and binding use these fields, so nothing may be shown afterwards.
	 */
	public void release() {
		actionListener = null;
		inflater = null;
		context = null;
	}

	/**
	 * Keeps the calls that match, each day header before its first kept call. An empty text or type
	 * 0 gives the whole list back, ads included.
	 */
	private class RecentFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Reads allItems, never items, so each filter starts from the full list rather than
			// narrowing the last result.
			ArrayList<ResultHolder> source = allItems;
			ArrayList<ResultHolder> result = new ArrayList<ResultHolder>();
			// Trimmed and lowercased, so " ANN " becomes "ann".
			String text = constraint != null ? constraint.toString().trim().toLowerCase() : "";
			boolean byType = typeFilter;
			// With no source list the result stays empty.
			if (source == null || text.length() == 0 || (byType && "0".equals(text))) {
				if (source != null) {
					result.addAll(source);
				}
			} else {
				// Holds the last header seen; it is emitted only before its first matching call
				// and then cleared. For example, [H1, call no, H2, call yes, call yes] gives [H2,
				// call, call], and ads never pass.
				ResultHolder dayHeader = null;
				for (ResultHolder holder : source) {
					if (holder.getCode() == 0) {
						dayHeader = holder;
					} else if (holder.getCode() == 1 && matches(holder.getSettings(), text, byType)) {
						if (dayHeader != null) {
							result.add(dayHeader);
							dayHeader = null;
						}
						result.add(holder);
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = result;
			results.count = result.size();
			return results;
		}

		private boolean matches(SettingsData item, String text, boolean byType) {
			if (byType) {
				// Type mode compares the decimal type code with the text, so "3" keeps missed
				// calls (CallLog.Calls.MISSED_TYPE).
				return String.valueOf(item.getRetryCount()).equals(text);
			}
			// The name lookup is skipped once release has cleared context, leaving only the number
			// to match.
			if (item.getPlaceholder() == null && context != null) {
				item.setPlaceholder(VBlockerUtils.getContactName(context, item.getHeader()));
			}
			String number = item.getHeader();
			String name = item.getPlaceholder();
			// A substring match on either field: "ann" matches "Anna", and "55" matches any number
			// containing 55.
			return (number != null && number.toLowerCase().contains(text))
					|| (name != null && name.toLowerCase().contains(text));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces only items; allItems is left untouched.
			items = (ArrayList<ResultHolder>) results.values;
			notifyDataSetChanged();
		}
	}

	static class RecentViewHolder {
		ImageView typeImage, detailsImage, moreImage;
		TextView nameText, numberText, timeText, durationText;
	}
}
