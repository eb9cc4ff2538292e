/*
 * Fills the rows of a schedule list from DeviceInfo items, recycling one row layout per item and
 * caching its views in ViewHolder. Each row shows the item's getBrand and getModel text as from
 * and to times and labels the schedule by getTimezone: "repeat" rows list day labels built from
 * getLocale, and other rows with a non-empty value show the getCarrier date in the user's date
 * format. "once_time" rows are checked against today's date and the schedule times to decide
 * whether the outdated marker shows. Both delete icons report the row's item and position to the
 * registered OnScheduleDeleteListener.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.DeviceInfo;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<DeviceInfo> items;
	OnScheduleDeleteListener deleteListener;

	private String repeatLabel, oneTimeLabel, dayLabel, dateLabel;

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public ScheduleListAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Label strings are read once here so getView does not look up resources for every row.
		repeatLabel = this.context.getResources().getString(R.string.repeat);
		oneTimeLabel = this.context.getResources().getString(R.string.one_time);
		dayLabel = this.context.getResources().getString(R.string.day);
		dateLabel = this.context.getResources().getString(R.string.date);

		// Today's date is built once, when the adapter is created, as day-month-year without zero
		// padding. Calendar.MONTH is zero-based, hence the +1, so day 5 with month index 2 gives a
		// string starting "5-3-".
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		today = day + "-" + month + "-" + year;
	}

	public void setItems(ArrayList<DeviceInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	Calendar calendar;
	int year, month, day;
	String today;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		final DeviceInfo item = getItemAt(position);
		if (view == null) {
			// New rows are inflated without a parent. The day text color is set once here from the
			// theme's action bar color, so recycled rows keep it.
			view = this.inflater.inflate(R.layout.schedule_item_layout, null);
			holder = new ViewHolder();
			holder.typeText = (TextView) view.findViewById(R.id.schedule_featured_textview);
			holder.removeImage = (ImageView) view.findViewById(R.id.schedule_remove_imageview);
			holder.fromTimeText = (TextView) view.findViewById(R.id.from_time_value_textview);
			holder.toTimeText = (TextView) view.findViewById(R.id.to_time_value_textview);
			holder.dayText = (TextView) view.findViewById(R.id.schedule_day_textview);
			holder.outdatedText = (TextView) view.findViewById(R.id.outdated_textview);
			holder.dayText.setTextColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
			holder.outdatedDeleteImage = (ImageView) view.findViewById(R.id.outdated_delete_textview);
			view.setTag(holder);
		}
		holder = (ViewHolder) view.getTag();

		if (holder != null && item != null) {
			holder.fromTimeText.setText(item.getBrand());
			holder.toTimeText.setText(item.getModel());
			if (!TextUtils.isEmpty(item.getTimezone())) {

				if (item.getTimezone().equals("repeat")) {
					holder.typeText.setText(repeatLabel);
					String labels = "";
					if (!TextUtils.isEmpty(item.getLocale())) {
						// Each comma-separated entry is mapped to a label by
						// VBlockerUtils.getLabelByIndex and appended with a trailing space. Two
						// stored entries whose labels are A and B give "A B ", in stored order.
						ArrayList<String> data = VBlockerUtils.splitByComma(item.getLocale());
						if (data != null && data.size() > 0) {
							String label;
							String val;
							for (int i = 0, size = data.size(); i < size; i++) {
								val = data.get(i);
								label = VBlockerUtils.getLabelByIndex(val);
								labels += label + " ";
							}
						}
						holder.dayText.setText(labels);
					}
				} else {
					holder.typeText.setText(oneTimeLabel);
					// The stored date is parsed with the dd-MM-yyyy pattern and reformatted with
					// the date format saved in PreferenceStore.
					String date = VBlockerUtils.formatDate(
							DateUtil.parseDateMillis("dd-MM-yyyy", item.getCarrier()),
							PreferenceStore.getDateFormat(context));
					holder.dayText.setText(date);
				}
			}

			// For a one-time schedule, the outdated marker and its delete icon are hidden only when
			// both the date check and the time check pass. Otherwise both are shown. Other schedule
			// types never show them.
			if (!TextUtils.isEmpty(item.getTimezone())
					&& item.getTimezone().equals("once_time")) {
				// Compares today's day-month-year string with the item's stored date, which uses
				// the same field order.
				boolean grtDate = VBlockerUtils.isDateOnOrAfter(today, item.getCarrier());
				boolean timeInSchedule = VBlockerUtils.isTimeInSchedule(item.getBrand(),
						item.getModel());
				if (grtDate && timeInSchedule) {
					holder.outdatedText.setVisibility(View.GONE);
					holder.outdatedDeleteImage.setVisibility(View.GONE);
				} else {
					holder.outdatedText.setVisibility(View.VISIBLE);
					holder.outdatedDeleteImage.setVisibility(View.VISIBLE);
				}
			} else {
				holder.outdatedText.setVisibility(View.GONE);
				holder.outdatedDeleteImage.setVisibility(View.GONE);
			}

			// Listeners are reattached on every bind, so a recycled row reports the item and
			// position it currently shows, not the ones it was first built for.
			holder.removeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (deleteListener != null) {
						deleteListener.onScheduleDelete(item, position);
					}
				}
			});
			holder.outdatedDeleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (deleteListener != null) {
						deleteListener.onScheduleDelete(item, position);
					}
				}
			});
		}
		return view;
	}

	@Override
	public int getCount() {
		// A null item list counts as empty.
		return this.items != null ? this.items.size() : 0;
	}

	public DeviceInfo getItemAt(int position) {
		// Returns null only when no list is set; a position outside the list throws
		// IndexOutOfBoundsException from ArrayList.get.
		return this.items != null ? this.items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids change when items are reordered or removed.
		return position;
	}

	public void setOnScheduleDeleteListener(OnScheduleDeleteListener mDeleteListener) {
		this.deleteListener = mDeleteListener;
	}

	public interface OnScheduleDeleteListener {
		public void onScheduleDelete(DeviceInfo item, int position);
	}

	static class ViewHolder {
		TextView typeText, fromTimeText, toTimeText;
		TextView dayText, outdatedText;
		ImageView removeImage, outdatedDeleteImage;
	}
}
