/*
 * Binds ContactItem entries to swipeable rows that show a name, number, message, date and time.
 * Swiping reveals a tool bar of call, SMS, move-to-inbox and remove actions. The swipe base
 * adapter builds each row in generateView, which caches its views in an SmsHolder tag and animates
 * the action icons when the row opens. fillValues rebinds the data and click handlers on every
 * display and reports actions to the SmsActionListener given through setListener. The first time
 * fillValues sees a date or time value of "0", it writes the formatted string back into the item.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import android.animation.Animator;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SmsAdapter extends BaseSwipeAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Read once from resources in the constructor; each known item type shows one of them in the
	 * featured text.
	 */
	private String seriesLabel, wordLabel, callLabel, smsLabel, batteryLabel, internationalLabel, spamLabel,
			privateLabel;
	private ArrayList<ContactItem> items;
	private SmsActionListener listener;

	/**
	 * Both sizes use the menu bar height as their height and differ only in width. The same two
	 * objects are shared by every row.
	 */
	private FrameLayout.LayoutParams smallLayoutParams, layoutParams;
	private int smallItemHeight, menuBarHeight, itemHeight;

	public SmsAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		seriesLabel = context.getResources().getString(R.string.series);
		wordLabel = context.getResources().getString(R.string.word);
		callLabel = context.getResources().getString(R.string.call);
		smsLabel = context.getResources().getString(R.string.sms);
		batteryLabel = context.getResources().getString(R.string.battery_block);
		internationalLabel = context.getResources().getString(R.string.international);
		spamLabel = context.getResources().getString(R.string.spam_reason);
		privateLabel = context.getResources().getString(R.string.private_reason);

		// getDimension returns pixels as a float; the casts drop the fraction.
		smallItemHeight = (int) context.getResources().getDimension(R.dimen.search_small_swipe_item_height);
		menuBarHeight = (int) context.getResources().getDimension(R.dimen.menu_icon_bar_height);
		itemHeight = (int) context.getResources().getDimension(R.dimen.search_swipe_item_height);

		// FrameLayout.LayoutParams takes width then height, so smallItemHeight and itemHeight
		// become the tool bar widths.
		smallLayoutParams = new FrameLayout.LayoutParams(smallItemHeight, menuBarHeight);
		layoutParams = new FrameLayout.LayoutParams(itemHeight, menuBarHeight);
	}

	public void setItems(ArrayList<ContactItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	// id of the SwipeLayout inside each row
	@Override
	public int getSwipeLayoutResourceId(int position) {
		// generateView also finds the swipe layout through this id, so it must match the
		// SwipeLayout id in search_item_layout.
		return R.id.message_swipe;
	}

	/**
	 * Builds a new row; the base adapter fills it afterwards through fillValues. The position
	 * serves only to pick the swipe layout id, so nothing item-specific is set here.
	 */
	@Override
	public View generateView(final int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.search_item_layout, null);

		SmsHolder holder = new SmsHolder();

		// Looked up through getSwipeLayoutResourceId, so the holder and the base adapter refer to
		// the same SwipeLayout.
		holder.swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));

		holder.countText = (TextView) view.findViewById(R.id.message_item_count_notifications);
		holder.featuredText = (TextView) view.findViewById(R.id.message_featured_textview);

		holder.nameText = (TextView) view.findViewById(R.id.name_textview);
		holder.numberText = (TextView) view.findViewById(R.id.number_textview);
		holder.messageText = (TextView) view.findViewById(R.id.message_textview);
		holder.dateText = (TextView) view.findViewById(R.id.date_textview);
		holder.timeText = (TextView) view.findViewById(R.id.time_textview);

		holder.toolView = (LinearLayout) view.findViewById(R.id.sms_item_tool_view);

		holder.callView = (RelativeLayout) view.findViewById(R.id.sms_item_call_view);
		holder.smsView = (RelativeLayout) view.findViewById(R.id.sms_item_sms_view);
		holder.removeView = (RelativeLayout) view.findViewById(R.id.sms_item_remove_view);
		holder.moveInboxView = (RelativeLayout) view.findViewById(R.id.sms_item_move_inbox_view);

		holder.callImage = (ImageView) view.findViewById(R.id.sms_item_call_imageview);
		holder.smsImage = (ImageView) view.findViewById(R.id.sms_item_sms_imageview);
		holder.moveInboxImage = (ImageView) view.findViewById(R.id.sms_item_move_inbox_imageview);

		holder.divider = view.findViewById(R.id.divider3);

		holder.swipeIndicator = (ImageView) view.findViewById(R.id.message_swipe_indicator);

		// The tool bar colour follows the theme's action bar colour at the moment the row is
		// built; rows built earlier keep the colour they got.
		ColorDrawable drawable = new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, -1));

		holder.toolView.setBackgroundDrawable(drawable);

		// Rows start with the remove entry hidden, although fillValues still attaches a handler to
		// it.
		holder.removeView.setVisibility(View.GONE);

		// Added once per row. The listener finds the icons through the layout passed to it, so it
		// works for whichever item the row shows later.
		holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {

			@Override
			public void onOpen(SwipeLayout layout) {
				// Each icon plays a short bounce when the row opens, lasting 400, 500, 600 and 600
				// ms, so the icons finish one after another and the last two finish together.
				YoYo.with(Techniques.Tada).duration(400).delay(100)
						.playOn(layout.findViewById(R.id.sms_item_call_imageview));
				YoYo.with(Techniques.Tada).duration(500).delay(100)
						.playOn(layout.findViewById(R.id.sms_item_sms_imageview));
				YoYo.with(Techniques.Tada).duration(600).delay(100)
						.playOn(layout.findViewById(R.id.sms_item_remove_imageview));
				YoYo.with(Techniques.Tada).duration(600).delay(100)
						.playOn(layout.findViewById(R.id.sms_item_move_inbox_imageview));
			}

			@Override
			public void onClose(SwipeLayout layout) {
				super.onClose(layout);

			}
		});

		view.setTag(holder);

		return view;
	}

	/**
	 * Runs on every bind of new and recycled rows alike. Any field or handler left unset on some
	 * path keeps whatever the previous item put there.
	 */
	@Override
	public void fillValues(final int position, View view) {
		final SmsHolder holder = (SmsHolder) view.getTag();

		final ContactItem item = getItemAt(position);

		if (holder != null && item != null) {

			// A null or empty name shows the application's unknown string instead.
			if (!TextUtils.isEmpty(item.getName())) {
				holder.nameText.setText(item.getName());
			} else {
				holder.nameText.setText(BlockerApplication.getUnknownString());
			}

			// Each known type sets the tool bar size, the divider and move-to-inbox visibility
			// together. Word and sms get the wide bar with move-to-inbox; the other types get the
			// narrow bar without it. An empty or unknown type only hides the label, and the row
			// keeps whatever layout the view last had.
			if (!TextUtils.isEmpty(item.getType())) {

				if (item.getType().equals("series")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(seriesLabel);
				} else if (item.getType().equals("word")) {
					holder.toolView.setLayoutParams(layoutParams);
					holder.divider.setVisibility(View.VISIBLE);
					holder.moveInboxView.setVisibility(View.VISIBLE);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(wordLabel);
				} else if (item.getType().equals("call")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					// The call, sms, international, battery and spam branches re-enable the SMS
					// entry. The series, word and private-number branches leave its enabled state
					// as the view last had it.
					holder.smsView.setEnabled(true);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(callLabel);
				} else if (item.getType().equals("sms")) {
					holder.toolView.setLayoutParams(layoutParams);
					holder.divider.setVisibility(View.VISIBLE);
					holder.moveInboxView.setVisibility(View.VISIBLE);
					holder.smsView.setEnabled(true);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(smsLabel);
				} else if (item.getType().equals("international")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.smsView.setEnabled(true);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(internationalLabel);

				} else if (item.getType().equals("battery")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.smsView.setEnabled(true);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(batteryLabel);

				} else if (item.getType().equals("private number")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(privateLabel);

				} else if (item.getType().equals("spam")) {
					holder.toolView.setLayoutParams(smallLayoutParams);
					holder.divider.setVisibility(View.GONE);
					holder.smsView.setEnabled(true);
					holder.moveInboxView.setVisibility(View.GONE);
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(spamLabel);

				} else {
					holder.featuredText.setVisibility(View.GONE);
				}
			} else {
				holder.featuredText.setVisibility(View.GONE);
			}

			// The string "0" marks a date not yet formatted. Email and organization are joined
			// with a space and parsed with the d MMM yyyy kk:mm:ss:SSS pattern. The result is
			// formatted in the user's chosen date format and stored on the item, so later binds
			// reuse the stored text. getTimestamp must not return null.
			if (item.getTimestamp().equals("0")) {
				item.setTimestamp(VBlockerUtils.formatDate(
						DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", (item.getEmail() + " " + item.getOrganization())),
						PreferenceStore.getDateFormat(context)));
			}

			holder.dateText.setText(item.getTimestamp());
			holder.numberText.setText(item.getPhone());
			holder.messageText.setText(item.getNote());

			// Same caching for the time column: "0" makes the same joined string be parsed and
			// formatted as a time, and the result replaces the stored value.
			if (item.getModified().equals("0")) {
				item.setModified(VBlockerUtils.formatTime(
						context,
						DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", (item.getEmail() + " " + item.getOrganization()))));
			}

			holder.timeText.setText(item.getModified());
			// The count badge is hidden on every bound row.
			holder.countText.setVisibility(View.GONE);

			// Move-to-inbox and call both run holder.swipeLayout.close() before the listener, even
			// when no listener is set.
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

			// SMS and remove call the listener first, and they run holder.swipeLayout.close() only
			// when a listener is set.
			holder.smsView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSmsClicked(position, item);
						holder.swipeLayout.close();
					}
				}
			});

			holder.removeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRemoveClicked(position, item);
						holder.swipeLayout.close();
					}
				}
			});

			// Lets a tap open or close the tool bar without swiping. An INVISIBLE tool bar first
			// slides the indicator out and back; any other state toggles at once.
			holder.swipeIndicator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder.toolView.getVisibility() == View.INVISIBLE) {
						slideOutAndRemove(holder);
					} else {
						toggleSwipe(holder);
					}
				}
			});
		}

	}

	/**
	 * Slides the indicator out to the left over 700 ms and calls toggleSwipe as the animation
	 * starts, so the bar opens during the slide. When the slide ends, the indicator slides back in
	 * over 200 ms.
	 */
	private void slideOutAndRemove(final SmsHolder holder) {
		YoYo.with(Techniques.SlideOutLeft).duration(700).withListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				toggleSwipe(holder);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				YoYo.with(Techniques.SlideInLeft).duration(200).playOn(holder.swipeIndicator);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		}).playOn(holder.swipeIndicator);
	}

	/**
	 * Cycles the tool bar by its visibility. VISIBLE becomes GONE and the swipe layout closes;
	 * INVISIBLE or GONE becomes VISIBLE, and the swipe layout is made visible and opened. After a
	 * call from INVISIBLE the bar is VISIBLE, so the next call closes it.
	 */
	private void toggleSwipe(final SmsHolder holder) {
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

	public ContactItem getItemAt(int position) {
		// Positions must lie in 0 to getCount()-1; with no list set it returns null and fillValues
		// leaves the row as generateView built it.
		return items != null ? items.get(position) : null;
	}

	/**
	 * Views of one row, found once in generateView and kept in the row's tag, so fillValues and
	 * the click handlers reach them without searching again.
	 */
	static class SmsHolder {
		SwipeLayout swipeLayout;
		TextView nameText;
		TextView countText;
		TextView featuredText;
		TextView numberText;
		TextView messageText;
		TextView dateText;
		TextView timeText;

		LinearLayout toolView;
		RelativeLayout callView;
		RelativeLayout smsView;
		RelativeLayout moveInboxView;
		RelativeLayout removeView;

		ImageView callImage;
		ImageView smsImage;
		ImageView moveInboxImage;
		ImageView swipeIndicator;

		View divider;
	}

	/**
	 * Handlers read this field when a click happens, not when the row is bound, so a listener set
	 * later still applies to rows already shown.
	 */
	public void setListener(SmsActionListener listener) {
		this.listener = listener;
	}

	public interface SmsActionListener {
		/**
		 * Called when sms item was clicked.
		 */
		void onSmsClicked(int position, ContactItem item);

		/**
		 * Called when call item was clicked.
		 */
		void onCallClicked(int position, ContactItem item);

		/**
		 * Called when the Remove button was clicked.
		 */
		void onRemoveClicked(int position, ContactItem item);

		/**
		 * Called when the move to inbox button was clicked.
		 */
		void onMoveToInboxClicked(int position, ContactItem item);
	}

}
