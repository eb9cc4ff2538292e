/*
 * Shows blocked SMS entries as swipeable rows for the daimajia swipe library, with native ad rows
 * mixed in. The base swipe adapter calls generateView to build a row for its view type and then
 * fillValues to bind it. getItemViewType picks the type from each ContactItem's count, where 1
 * means an ad. Message rows show name, number, text, a reason label, and date and time strings
 * that are formatted on first bind and written back into the item. Swiping or tapping the
 * indicator opens a tool strip whose buttons close the row and forward to an SmsActionListener.
 * release drops the context and inflater when the list is done.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.SimpleSwipeListener;
import android.animation.Animator;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SmsSwipeAdapter extends com.daimajia.swipe.adapters.BaseSwipeAdapter {

	/**
	 * These are view type codes; since getViewTypeCount returns 2, getItemViewType must only
	 * return 0 or 1.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_AD = 1;

	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<ContactItem> messages = null;

	/**
	 * These reason labels are read once in the constructor, so fillValues can pick one per row
	 * without a resource lookup.
	 */
	private String seriesText = null;
	private String wordText = null;
	private String batteryText = null;
	private String internationalText = null;
	private String privateText = null;
	private String scheduleText = null;
	private String spamText = null;

	private SmsActionListener listener = null;

	public static interface SmsActionListener {
		public void onMoveToInboxClicked(int position, ContactItem itemInfo);

		public void onCallClicked(int position, ContactItem itemInfo);

		public void onSmsClicked(int position, ContactItem itemInfo);

		public void onRemoveClicked(int position, ContactItem itemInfo);

		public void onShowMessageClicked(ContactItem itemInfo, TextView textView);
	}

	public SmsSwipeAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		seriesText = this.context.getResources().getString(R.string.series);
		wordText = this.context.getResources().getString(R.string.word);
		batteryText = this.context.getResources().getString(R.string.battery_block);
		internationalText = this.context.getResources().getString(R.string.international);
		privateText = this.context.getResources().getString(R.string.private_reason);
		scheduleText = this.context.getResources().getString(R.string.schedule_reason);
		spamText = this.context.getResources().getString(R.string.spam_reason);
	}

	public void setMessages(ArrayList<ContactItem> messages) {
		this.messages = messages;
		this.notifyDataSetChanged();
	}

	@Override
	public int getSwipeLayoutResourceId(int arg0) {
		return R.id.message_swipe;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		ContactItem contactItem = getMessage(position);

		// A count of 1 marks a native ad row
		int count = contactItem.getCount();
		if (count != 0 && count == 1) {
			type = TYPE_AD;
		}
		return type;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		SmsViewHolder holder = null;
		View convertView = null;

		// Only creation happens here; data binding is left to fillValues, which the base adapter
		// calls afterwards with the same position.
		int type = getItemViewType(position);

		switch (type) {
		case TYPE_ITEM: {
			convertView = inflater.inflate(R.layout.message_item_layout, null);
			holder = new SmsViewHolder();
			holder.swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
			holder.countBadge = (TextView) convertView.findViewById(R.id.message_item_count_notifications);
			holder.featuredText = (TextView) convertView.findViewById(R.id.message_featured_textview);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_textview);
			holder.numberText = (TextView) convertView.findViewById(R.id.number_textview);
			holder.messageText = (TextView) convertView.findViewById(R.id.message_textview);
			holder.dateText = (TextView) convertView.findViewById(R.id.date_textview);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_textview);

			holder.toolView = (LinearLayout) convertView.findViewById(R.id.sms_item_tool_view);
			holder.callView = (RelativeLayout) convertView.findViewById(R.id.sms_item_call_view);			
			holder.smsView = (RelativeLayout) convertView.findViewById(R.id.sms_item_sms_view);
			holder.removeView = (RelativeLayout) convertView.findViewById(R.id.sms_item_remove_view);
			holder.showHideView = (RelativeLayout) convertView.findViewById(R.id.sms_item_show_hide_view);

			holder.callIcon = (ImageView) convertView.findViewById(R.id.sms_item_call_imageview);
			holder.smsIcon = (ImageView) convertView.findViewById(R.id.sms_item_sms_imageview);

			holder.moveInboxIcon = (ImageView) convertView.findViewById(R.id.sms_item_move_inbox_imageview);
			holder.moveInboxView = (RelativeLayout) convertView.findViewById(R.id.sms_item_move_inbox_view);

			// The tool strip is painted with the theme manager's action bar color, with
			// Color.WHITE passed as the second argument.
			holder.toolView.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE)));
			holder.swipeIndicator = (ImageView) convertView.findViewById(R.id.message_swipe_indicator);

			// On open, the action icons play a Tada shake after a 100 ms delay, with durations
			// stepping from 400 to 600 ms, so they settle one after another.
			holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout swipeLayout) {
					YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(400).delay(100).playOn(swipeLayout.findViewById(R.id.sms_item_call_imageview));
					YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(500).delay(100).playOn(swipeLayout.findViewById(R.id.sms_item_sms_imageview));
					YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(600).delay(100).playOn(swipeLayout.findViewById(R.id.sms_item_remove_imageview));
					YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(600).delay(100).playOn(swipeLayout.findViewById(R.id.sms_item_move_inbox_imageview));
					YoYo.with(com.daimajia.androidanimations.library.Techniques.Tada).duration(600).delay(100).playOn(swipeLayout.findViewById(R.id.sms_item_show_hide_view));
				}

				@Override
				public void onClose(SwipeLayout swipeLayout) {
					super.onClose(swipeLayout);
				}
			});

			convertView.setTag(holder);
			break;
		}

		case TYPE_AD: {
			// This holder is never stored as the view's tag, so fillValues reads whatever tag the
			// inflated ad view carries. Its count check skips ad items anyway.
			holder = new SmsViewHolder();
			convertView = AdViewHelper.inflateNativeAd(context, position, parent, "YOUR_NATIVE_AD_UNIT_ID",
			        R.layout.block_sms_list_swipe_view_native_ads_layout);
			holder.swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
			break;
		}

		}
		return convertView;
	}

	@Override
	public void fillValues(int position, View convertView) {
		// Holder fields exist only for TYPE_ITEM rows. Binding needs a count of exactly 0, so an
		// item with any other count besides 1 gets the message layout but no data.
		SmsViewHolder holder = (SmsViewHolder) convertView.getTag();
		ContactItem item = getMessage(position);

		if (holder != null && item != null && item.getCount() == 0) {
			if (!TextUtils.isEmpty(item.getName())) {
				holder.nameText.setText(item.getName());
			} else {
				holder.nameText.setText(BlockerApplication.getUnknownString());
			}

			// Type names match exactly and case-sensitively. An unknown or empty type hides the
			// label.
			if (!TextUtils.isEmpty(item.getType())) {
				if (item.getType().equals("series")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(seriesText);
				} else if (item.getType().equals("word")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(wordText);
				} else if (item.getType().equals("battery")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(batteryText);
				} else if (item.getType().equals("international")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(internationalText);
				} else if (item.getType().equals("private number")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(privateText);
				} else if (item.getType().equals("schedule")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(scheduleText);
				} else if (item.getType().equals("spam")) {
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(spamText);
				} else {
					holder.featuredText.setVisibility(View.GONE);
				}
			} else {
				holder.featuredText.setVisibility(View.GONE);
			}

			// A timestamp of "0" means not yet formatted. The email and organization strings are
			// joined with a space, parsed with the pattern d MMM yyyy kk:mm:ss:SSS, and formatted
			// with the user's date format. The result is cached in the item, so later binds skip
			// the parse.
			if (item.getTimestamp().equals("0")) {
				item.setTimestamp(VBlockerUtils.formatDate(DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS",
				        item.getEmail() + " " + item.getOrganization()), PreferenceStore.getDateFormat(context)));
			}

			holder.dateText.setText(item.getTimestamp());
			holder.numberText.setText(item.getPhone());
			holder.messageText.setText(item.getNote());

			// Same sentinel and source as the timestamp, but formatted through formatTime and
			// cached the same way.
			if (item.getModified().equals("0")) {
				item.setModified(VBlockerUtils.formatTime(context, DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS",
				        item.getEmail() + " " + item.getOrganization())));
			}

			holder.timeText.setText(item.getModified());

			// Only the exact string "read" counts as read; any other value, including other letter
			// case, gets the unread style, badge and highlight. Both branches set the background
			// because rows are recycled.
			if (item.getReadState().equals("read")) {
				holder.nameText.setTextAppearance(context, R.style.NameTextStyle);
				holder.countBadge.setVisibility(View.GONE);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			} else {
				holder.nameText.setTextAppearance(context, R.style.NameUnreadTextStyle);
				holder.countBadge.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.sms_read_color));
			}

			// Each action first calls close() on the swipe layout, then forwards the position and item
			// from this bind. With no listener set, only the close() call happens.
			holder.moveInboxView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.swipeLayout.close();
					if (listener != null) {
						listener.onMoveToInboxClicked(position, item);
					}
				}
			});

			holder.callView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.swipeLayout.close();
					if (listener != null) {
						listener.onCallClicked(position, item);
					}
				}
			});

			holder.smsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.swipeLayout.close();
					if (listener != null) {
						listener.onSmsClicked(position, item);
					}
				}
			});

			holder.removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.swipeLayout.close();
					if (listener != null) {
						listener.onRemoveClicked(position, item);
					}
				}
			});

			holder.showHideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.swipeLayout.close();
					if (listener != null) {
						listener.onShowMessageClicked(item, holder.messageText);
					}
				}
			});

			holder.swipeIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Animate the indicator only when the tool view is hidden but laid out
					if (holder.toolView.getVisibility() == View.INVISIBLE) {
						animateRemove(holder);
					} else {
						toggleToolView(holder);
					}
				}
			});

		}
	}

	private void animateRemove(final SmsViewHolder holder) {
		// The indicator slides out to the left over 700 ms and the tool strip toggles as that
		// slide starts. When the slide ends, the indicator slides back in over 200 ms, so it
		// returns to its place each time.
		YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideOutLeft).duration(700).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				toggleToolView(holder);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				YoYo.with(com.daimajia.androidanimations.library.Techniques.SlideInLeft).duration(200).playOn(holder.swipeIndicator);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		}).playOn(holder.swipeIndicator);
	}

	/**
	 * VISIBLE goes to GONE with close(); INVISIBLE and GONE both go to VISIBLE with open(). Nothing in
	 * this adapter sets INVISIBLE, so once a row has been toggled, its indicator clicks come
	 * straight here.
	 */
	private void toggleToolView(SmsViewHolder holder) {
		if (holder.toolView.getVisibility() == View.VISIBLE) {
			holder.toolView.setVisibility(View.GONE);
			holder.swipeLayout.close();
		} else if (holder.toolView.getVisibility() == View.INVISIBLE) {
			holder.swipeLayout.setVisibility(View.VISIBLE);
			holder.toolView.setVisibility(View.VISIBLE);
			holder.swipeLayout.open();
		} else if (holder.toolView.getVisibility() == View.GONE) {
			holder.toolView.setVisibility(View.VISIBLE);
			holder.swipeLayout.setVisibility(View.VISIBLE);
			holder.swipeLayout.open();
		}
	}

	/**
	 * The listener is read at click time, so setting it after rows are bound still takes effect on
	 * those rows.
	 */
	public void setActionListener(SmsActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Returns zero before setMessages is called, so the list never asks for a row while there
		// is no data.
		return (messages != null) ? messages.size() : 0;
	}

	public ContactItem getMessage(int position) {
		// Positions outside the list throw from ArrayList.get. With no list, null is returned and
		// getItemViewType would fail on it.
		return (messages != null) ? messages.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when messages are added or removed.
		return position;
	}

	static class SmsViewHolder {
		SwipeLayout swipeLayout = null;
		TextView countBadge = null;
		TextView featuredText = null;
		TextView nameText = null;
		TextView numberText = null;
		TextView messageText = null;
		TextView dateText = null;
		TextView timeText = null;
		
		LinearLayout toolView = null;
		RelativeLayout callView = null;
		RelativeLayout smsView = null;
		RelativeLayout removeView = null;

		ImageView callIcon = null;
		ImageView smsIcon = null;
		
		ImageView moveInboxIcon = null;
		
		ImageView swipeIndicator = null;
		
		RelativeLayout moveInboxView = null;
		RelativeLayout showHideView = null;
	};

	/**
	 * Once this has run, generateView and fillValues can no longer work, since they dereference
	 * the inflater and context. Call it only after the list has stopped using this adapter.
	 */
	public void release() {
		inflater = null;
		context = null;
	}

}
