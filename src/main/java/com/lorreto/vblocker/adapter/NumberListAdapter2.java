/*
 * Feeds a ListView with ProfileInfo rows that show a nickname, uid, an optional date and message,
 * and a checkbox drawn from each item's verified flag. setNumbers installs the list and redraws,
 * and selectAll flips the verified flag on every non-premium item. getView binds each row through
 * a cached NumberViewHolder and wires the remove icon to the NumberRemoveListener. Premium rows
 * get an overlay background and an "already added" label, and their remove icon shows only while
 * selectionMode is true. setSelectionMode does not redraw, so the caller must call
 * notifyDataSetChanged for the change to appear.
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

public class NumberListAdapter2 extends BaseAdapter {

	/**
	 * The caller's list itself is stored, not a copy; selectAll and getView change its items in
	 * place, and getNumbers hands back that same list.
	 */
	private ArrayList<ProfileInfo> numbers = null;

	private Context context = null;
	private LayoutInflater inflater = null;
	private boolean selectionMode = false;
	private NumberRemoveListener listener = null;

	public static interface NumberRemoveListener {
		public void onRemove(int position, ProfileInfo item);
	}

	public NumberListAdapter2(Context context) {
		this.context = context;
		// The inflater comes from the application context, while the given context is kept for
		// resources and the date format preference.
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	public void setListener(NumberRemoveListener listener) {
		this.listener = listener;
	}

	public ArrayList<ProfileInfo> getNumbers() {
		return numbers;
	}

	public void setNumbers(ArrayList<ProfileInfo> numbers) {
		this.numbers = numbers;
		notifyDataSetChanged();
	}

	/**
	 * Premium items keep their verified state, so checking all on three items where one is premium
	 * changes two. With no list set, nothing happens, not even a redraw.
	 */
	public void selectAll(boolean isChecked) {
		if (numbers != null) {
			int size = numbers.size();
			for (int index = 0; index < size; index++) {
				ProfileInfo item = numbers.get(index);
				if (!item.isPremium()) {
					item.setVerified(isChecked);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each visibility and background below is set in both branches because a recycled
		// convertView keeps whatever the previous row left on it.
		NumberViewHolder holder = null;
		final ProfileInfo item = getNumber(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_number_item_layout, null);
			holder = new NumberViewHolder();
			holder.numberText = (TextView) convertView.findViewById(R.id.message_number_textview);
			holder.nameText = (TextView) convertView.findViewById(R.id.message_name_textview);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.message_check_imageview);
			holder.dateText = (TextView) convertView.findViewById(R.id.message_date_textview);
			holder.messageText = (TextView) convertView.findViewById(R.id.message_message_textview);
			holder.alreadyAddedText = (TextView) convertView.findViewById(R.id.message_already_added_textview);
			holder.parentView = (RelativeLayout) convertView.findViewById(R.id.message_parent_view);
			holder.removeIcon = (ImageView) convertView.findViewById(R.id.message_remove_imageview);
			convertView.setTag(holder);
		}

		holder = (NumberViewHolder) convertView.getTag();

		if (holder != null && item != null) {
			if (item.isPremium()) {
				holder.parentView.setBackgroundColor(context.getResources().getColor(R.color.overlay_color));
				holder.alreadyAddedText.setVisibility(View.VISIBLE);
				if (selectionMode) {
					holder.removeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.removeIcon.setVisibility(View.GONE);
				}
			} else {
				holder.parentView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.all_listview_selector));
				holder.alreadyAddedText.setVisibility(View.GONE);
				holder.removeIcon.setVisibility(View.GONE);
			}

			if (item.isVerified()) {
				holder.checkIcon.setBackgroundResource(R.drawable.cb_checked);
			} else {
				holder.checkIcon.setBackgroundResource(R.drawable.cb_unchecked);
			}

			if (!TextUtils.isEmpty(item.getNickname())) {
				holder.nameText.setText(item.getNickname());
			} else {
				holder.nameText.setText(BlockerApplication.getUnknownString());
			}

			holder.numberText.setText(item.getUid());

			// The avatar string is parsed as epoch milliseconds and formatted with the user's date
			// format. The result replaces a level of "0", which marks a date not yet formatted, so
			// later binds reuse the cached text.
			if (!TextUtils.isEmpty(item.getAvatar())) {
				holder.dateText.setVisibility(View.VISIBLE);
				try {
					if (item.getLevel().equals("0")) {
						item.setLevel(VBlockerUtils.formatDate(Long.parseLong(item.getAvatar()), PreferenceStore.getDateFormat(context)));
					}
					holder.dateText.setText(item.getLevel());
				} catch (Exception e) {
					// Reached when the avatar is not a number; the current time is formatted
					// instead and cached the same way.
					if (item.getLevel().equals("0")) {
						item.setLevel(VBlockerUtils.formatDate(System.currentTimeMillis(), PreferenceStore.getDateFormat(context)));
					}
					holder.dateText.setText(item.getLevel());
				}
			} else {
				holder.dateText.setVisibility(View.GONE);
			}

			// The literal text "is null" is treated like an empty placeholder and hides the
			// message line.
			if (!TextUtils.isEmpty(item.getPlaceholder()) && !item.getPlaceholder().equals("is null")) {
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(item.getPlaceholder());
			} else {
				holder.messageText.setVisibility(View.GONE);
			}

			// A new listener is set on every bind, so a recycled row reports the position and item
			// it shows now, not those of an earlier row.
			holder.removeIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRemove(position, item);
					}
				}
			});
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return (numbers != null) ? numbers.size() : 0;
	}

	public ProfileInfo getNumber(int position) {
		// Out-of-range positions throw from ArrayList.get. With no list, null comes back and
		// getView leaves the row unbound.
		return (numbers != null) ? numbers.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getNumber(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are added or removed.
		return position;
	}

	static class NumberViewHolder {
		TextView numberText = null;
		TextView nameText = null;
		ImageView checkIcon = null;
		TextView dateText = null;
		TextView messageText = null;
		TextView alreadyAddedText = null;
		ImageView removeIcon = null;
		RelativeLayout parentView = null;
	};
}
