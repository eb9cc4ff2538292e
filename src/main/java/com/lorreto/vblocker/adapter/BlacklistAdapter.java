/*
 * Binds a list of rule items to swipeable list rows, each row revealing an action bar whose button
 * clicks go to a registered listener. BaseSwipeAdapter calls generateView to build a row by view
 * type, either a rule row with a ViewHolder tag or a native ad row, then calls fillValues to
 * populate it. fillValues chooses the visible buttons from the item's description and shows either
 * a letter avatar or a contact photo loaded through Picasso. It also writes a formatted date and
 * an initial back into the item, and wires the click handlers. Rows appear only after setItems,
 * and generateView needs the inflater that release clears.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.SimpleSwipeListener;
import android.animation.Animator;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.lib.RoundedLetterView;
import com.lorreto.vblocker.tasks.BlacklistLoader;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.FontLoader;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class BlacklistAdapter extends BaseSwipeAdapter {

	private Context context;
	private LayoutInflater inflater;
	private OnBlacklistActionListener actionListener;
	/**
	 * Static, so every instance shares it, and each constructor call reloads and replaces it.
	 */
	private static Typeface typeface;
	/**
	 * Pixel sizes read once in the constructor; width and height both come from
	 * menu_icon_bar_height, so the icon bar is square.
	 */
	private int iconBarWidth, iconBarHeight, swipeItemHeight;
	/**
	 * Tool bar size for word and series rows, which show only the edit button; swipeParams is the
	 * wider size for number rows.
	 */
	private FrameLayout.LayoutParams iconParams;
	private FrameLayout.LayoutParams swipeParams;
	/**
	 * Localized labels whose first letter becomes the avatar initial for word and series rules
	 * that have no pattern.
	 */
	private String seriesLabel, wordLabel;
	/**
	 * Held by reference rather than copied; null until setItems is called, and getCount reports 0
	 * while it is null.
	 */
	private ArrayList<com.lorreto.vblocker.model.RuleItem> items;

	/**
	 * Each callback receives the adapter position and the item captured when the row was last
	 * filled.
	 */
	public static interface OnBlacklistActionListener {
		void onCallClick(int position, com.lorreto.vblocker.model.RuleItem entry);

		void onSmsClick(int position, com.lorreto.vblocker.model.RuleItem entry);

		void onRemoveClick(int position, com.lorreto.vblocker.model.RuleItem entry);

		void onEditClick(int position, com.lorreto.vblocker.model.RuleItem entry);

		void onRenameClick(int position, com.lorreto.vblocker.model.RuleItem entry);

		void onSpamClick(int position, com.lorreto.vblocker.model.RuleItem entry);
	}

	/**
	 * Child views of a rule row, looked up once in generateView and fetched again through the view
	 * tag in fillValues.
	 */
	public static class ViewHolder {
		SwipeLayout swipeLayout;
		TextView nameTextView, numberTextView, dateTextView, unreadCountTextView;
		RelativeLayout callView, smsView, removeView, editView, renameView, spamView;
		ImageView callImageView, smsImageView, removeImageView, renameImageView, spamImageView, swipeIndicator;
		LinearLayout toolView;
		public RoundedImageView profileImageView;
		public RoundedLetterView letterView;
		View renameDivider;
	}

	/**
	 * Replaces the list and refreshes the list view; passing null empties the list.
	 */
	public void setItems(ArrayList<com.lorreto.vblocker.model.RuleItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setOnBlacklistActionListener(OnBlacklistActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * getDimension returns float pixels, and the int casts truncate them.
	 */
	public BlacklistAdapter(Context context) {
		this.context = context;
		seriesLabel = context.getResources().getString(R.string.series);
		wordLabel = context.getResources().getString(R.string.word);
		// The inflater comes from the application context, not the context passed in.
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconBarWidth = (int) context.getResources().getDimension(R.dimen.menu_icon_bar_height);
		swipeItemHeight = (int) context.getResources().getDimension(R.dimen.blackList_spam_swipe_item_height);
		iconBarHeight = (int) context.getResources().getDimension(R.dimen.menu_icon_bar_height);
		iconParams = new FrameLayout.LayoutParams(iconBarWidth, iconBarHeight);
		swipeParams = new FrameLayout.LayoutParams(swipeItemHeight, iconBarHeight);
		typeface = FontLoader.loadFontAsset(context, "description.ttf");
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public com.lorreto.vblocker.model.RuleItem getEntry(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever items shift.
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row, rule or ad, must contain a view with this id so the swipe base class can find
		// its SwipeLayout.
		return R.id.blackList_swipe;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the list view recycle rule rows and ad rows separately.
		return 2;
	}

	/**
	 * Priority 1 marks an ad row, and 0 or any other value gives a rule row; for example, priority
	 * 2 returns type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		com.lorreto.vblocker.model.RuleItem item = getEntry(position);
		int priority = item.getPriority();

		if (priority == 0) {
			return 0;
		}

		else if (priority == 1) {
			return 1;
		}

		else {
			return 0;
		}
	}

	/**
	 * Called by the base adapter only when it has no recycled view to reuse; fillValues then fills
	 * the row.
	 */
	@Override
	public View generateView(final int position, ViewGroup parent) {
		View view = null;
		int type = getItemViewType(position);

		if (type == 0) {
			// With a null parent, the inflater does not apply the root element's layout_
			// attributes.
			view = inflater.inflate(R.layout.blacklist_item_layout, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
			viewHolder.nameTextView = (TextView) view.findViewById(R.id.name_textview);
			viewHolder.numberTextView = (TextView) view.findViewById(R.id.number_textview);
			viewHolder.dateTextView = (TextView) view.findViewById(R.id.date_textview);
			viewHolder.unreadCountTextView = (TextView) view.findViewById(R.id.block_unread_count_textview);
			viewHolder.toolView = (LinearLayout) view.findViewById(R.id.tool_view);
			viewHolder.callView = (RelativeLayout) view.findViewById(R.id.call_view);
			viewHolder.smsView = (RelativeLayout) view.findViewById(R.id.sms_view);
			viewHolder.removeView = (RelativeLayout) view.findViewById(R.id.remove_view);
			viewHolder.editView = (RelativeLayout) view.findViewById(R.id.edit_view);
			viewHolder.removeImageView = (ImageView) view.findViewById(R.id.remove_imageview);
			viewHolder.callImageView = (ImageView) view.findViewById(R.id.call_imageview);
			viewHolder.smsImageView = (ImageView) view.findViewById(R.id.sms_imageview);
			// The tool bar background follows the theme's action bar color, with white passed as
			// the default.
			viewHolder.toolView.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE)));
			viewHolder.profileImageView = (RoundedImageView) view.findViewById(R.id.profile_pic_imageview);
			viewHolder.letterView = (RoundedLetterView) view.findViewById(R.id.rounded_letter_view);
			viewHolder.letterView.setTextTypeface(typeface);
			viewHolder.swipeIndicator = (ImageView) view.findViewById(R.id.swipe_indicator);
			viewHolder.renameView = (RelativeLayout) view.findViewById(R.id.rename_view);
			viewHolder.spamView = (RelativeLayout) view.findViewById(R.id.spam_view);
			viewHolder.renameImageView = (ImageView) view.findViewById(R.id.rename_imageview);
			viewHolder.spamImageView = (ImageView) view.findViewById(R.id.spam_imageview);
			viewHolder.renameDivider = view.findViewById(R.id.rename_divider);
			// fillValues reads this holder back through getTag.
			view.setTag(viewHolder);
		}

		else if (type == 1) {
			// Ad rows get a holder with only the swipe layout, and that holder is not attached as
			// the view's tag.
			ViewHolder viewHolder = new ViewHolder();
			view = AdViewHelper.inflateNativeAd(context, position, parent,
					"ca-app-pub-0000000000000000/0000000000",
					R.layout.blocklist_swipe_view_native_ads_layout);
			viewHolder.swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
		}

		return view;
	}

	@Override
	public void fillValues(final int position, View view) {

		// Nothing below runs unless the tag is a holder and the item is a priority 0 rule.
		final ViewHolder holder = (ViewHolder) view.getTag();
		final com.lorreto.vblocker.model.RuleItem entry = getEntry(position);

		if (null != holder && null != entry && entry.getPriority() == 0) {
			if (!TextUtils.isEmpty(entry.getDescription())) {
				// Word and series rules allow a multi-line name and show only the edit button;
				// both branches use the same background.
				if (entry.getDescription().equals("word") || entry.getDescription().equals("series")) {
					holder.nameTextView.setSingleLine(false);

					if (entry.getDescription().equals("word")) {
						view.setBackgroundResource(R.drawable.series_word_bg);
					}

					else {
						view.setBackgroundResource(R.drawable.series_word_bg);
					}

					holder.toolView.setLayoutParams(iconParams);
					holder.editView.setVisibility(RelativeLayout.VISIBLE);
					holder.callView.setVisibility(RelativeLayout.GONE);
					holder.smsView.setVisibility(RelativeLayout.GONE);
					holder.removeView.setVisibility(RelativeLayout.GONE);
					holder.renameView.setVisibility(RelativeLayout.GONE);
					holder.spamView.setVisibility(RelativeLayout.GONE);
				}

				else {
					view.setBackgroundResource(0);
					holder.toolView.setLayoutParams(swipeParams);
					holder.editView.setVisibility(RelativeLayout.GONE);
					holder.callView.setVisibility(RelativeLayout.VISIBLE);
					holder.smsView.setVisibility(RelativeLayout.VISIBLE);
					holder.removeView.setVisibility(RelativeLayout.VISIBLE);
					holder.renameView.setVisibility(RelativeLayout.GONE);
					holder.renameDivider.setVisibility(RelativeLayout.GONE);
					holder.spamView.setVisibility(RelativeLayout.VISIBLE);
				}
			}

			// The badge hides only when the text is exactly "0"; "150" parses to 150 and shows
			// "99+", and "7" shows as is.
			if (!TextUtils.isEmpty(entry.getCount())) {
				int count = 0;

				// Text that fails to parse leaves count at 0, so it falls through to the branch
				// that shows the raw text.
				try {
					count = Integer.parseInt(entry.getCount());
				}

				catch (Exception exception) {
					count = 0;
				}

				if (entry.getCount().equals("0")) {
					holder.unreadCountTextView.setVisibility(TextView.GONE);
				}

				else if (count >= 100) {
					holder.unreadCountTextView.setVisibility(TextView.VISIBLE);
					holder.unreadCountTextView.setText("99+");
				}

				else {
					holder.unreadCountTextView.setVisibility(TextView.VISIBLE);
					holder.unreadCountTextView.setText(entry.getCount());
				}
			}

			else {
				holder.unreadCountTextView.setVisibility(TextView.GONE);
			}

			// Setting Profile Image / Coloured Letters //

			if (!TextUtils.isEmpty(entry.getPattern())) {
				holder.letterView.setVisibility(RoundedLetterView.VISIBLE);
				holder.profileImageView.setVisibility(RoundedImageView.GONE);
				setLetterTitle(holder, entry);

				if (!entry.isEnabled()) {
					BlacklistLoader.getInstance().start(context, entry, holder);
				}

				else {
					Uri uri = VBlockerUtils.getContactUri(context, entry.getPattern());

					// Guards against both a null Uri and one whose text is "null".
					if (uri != null && !uri.toString().equals("null")) {
						// The letter stays visible until Picasso succeeds; onError leaves the
						// avatar as it is.
						com.squareup.picasso.Picasso.with(context).load(uri).into(holder.profileImageView, new com.squareup.picasso.Callback() {
							@Override
							public void onError() {

							}

							@Override
							public void onSuccess() {
								holder.profileImageView.setVisibility(RoundedImageView.VISIBLE);
								holder.letterView.setVisibility(RoundedLetterView.GONE);
							}
						});
					}

					else {
						// Cancelling stops an earlier load on this recycled ImageView from later
						// showing another entry's photo.
						com.squareup.picasso.Picasso.with(context).cancelRequest(holder.profileImageView);
						holder.letterView.setVisibility(RoundedLetterView.VISIBLE);
						holder.profileImageView.setVisibility(RoundedImageView.GONE);
						setLetterTitle(holder, entry);
					}
				}
			}

			else {
				// Without a pattern, the initial comes from the word or series label, the entry
				// label, or the unknown string.
				holder.letterView.setVisibility(RoundedLetterView.VISIBLE);
				holder.profileImageView.setVisibility(RoundedImageView.GONE);

				if (!TextUtils.isEmpty(entry.getLabel())) {
					if (entry.getDescription().equals("word")) {
						holder.letterView.setTitleText(wordLabel.substring(0, 1).toUpperCase());
					}

					else if (entry.getDescription().equals("series")) {
						holder.letterView.setTitleText(seriesLabel.substring(0, 1).toUpperCase());
					}

					else {
						holder.letterView.setTitleText(entry.getLabel().substring(0, 1).toUpperCase());
					}
				}

				else {
					holder.letterView.setTitleText(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
				}
			}

			if (!TextUtils.isEmpty(entry.getLabel())) {
				holder.nameTextView.setText(entry.getLabel());
			}

			else {
				holder.nameTextView.setText(BlockerApplication.getUnknownString());
			}

			holder.numberTextView.setText(entry.getPattern());

			// A note of "0" means the date is not yet formatted; the url field holds the date
			// text, which is parsed with the given pattern, formatted, and cached back into the
			// note so later binds reuse it.
			if (entry.getNote().equals("0")) {
				String formattedDate = VBlockerUtils.formatMessageDate(context, DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", entry.getUrl()));
				entry.setNote(formattedDate);
			}

			holder.dateTextView.setText(entry.getNote());

			// On open, each of the four action icons plays a Tada animation after a 100 ms delay,
			// with durations of 400, 500, 600 and 600 ms.
			holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {

				@Override
				public void onOpen(final SwipeLayout layout) {
					YoYo.with(Techniques.Tada).duration(400).delay(100).playOn(layout.findViewById(R.id.call_imageview));
					YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(layout.findViewById(R.id.sms_imageview));
					YoYo.with(Techniques.Tada).duration(600).delay(100).playOn(layout.findViewById(R.id.remove_imageview));
					YoYo.with(Techniques.Tada).duration(600).delay(100).playOn(layout.findViewById(R.id.spam_imageview));
				}

				@Override
				public void onClose(SwipeLayout layout) {
					super.onClose(layout);
				}
			});

			// The icons change only when both flags are non-empty; "TRUE" in any case shows the on
			// icon, and any other value shows the off icon.
			if (!TextUtils.isEmpty(entry.getSmsFlag()) && !TextUtils.isEmpty(entry.getCallFlag())) {
				if (entry.getCallFlag().equalsIgnoreCase("TRUE")) {
					holder.callImageView.setBackgroundResource(R.drawable.ic_callblock_on);
				}

				else {
					holder.callImageView.setBackgroundResource(R.drawable.ic_callblock_off);
				}

				if (entry.getSmsFlag().equalsIgnoreCase("TRUE")) {
					holder.smsImageView.setBackgroundResource(R.drawable.ic_smsblock_on);
				}

				else {
					holder.smsImageView.setBackgroundResource(R.drawable.ic_smsblock_off);
				}
			}

			// Without a listener the click does nothing and the row stays open; with one, the
			// action is forwarded and then the row closes. The handlers below follow the same
			// pattern.
			holder.spamView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (actionListener != null) {
						actionListener.onSpamClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

			holder.callView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (null != actionListener) {
						actionListener.onCallClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

			holder.smsView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (null != actionListener) {
						actionListener.onSmsClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

			holder.removeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (null != actionListener) {
						actionListener.onRemoveClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

			holder.editView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (null != actionListener) {
						actionListener.onEditClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

			// When the tool bar is INVISIBLE, the indicator slides out and the toggle happens as
			// the animation starts; otherwise the bar toggles at once.
			holder.swipeIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.toolView.getVisibility() == ImageView.INVISIBLE) {
						animateIndicator(holder);
					}

					else {
						toggleToolView(holder);
					}
				}
			});

			holder.renameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != actionListener) {
						actionListener.onRenameClick(position, entry);
						holder.swipeLayout.close();
					}
				}
			});

		}
	}

	/**
	 * Plays a 700 ms SlideOutLeft on the indicator, toggles the tool bar when it starts, and
	 * slides the indicator back in over 200 ms when it ends.
	 */
	private void animateIndicator(final ViewHolder holder) {
		YoYo.with(Techniques.SlideOutLeft).duration(700).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				toggleToolView(holder);
			}

			@Override
			public void onAnimationEnd(Animator arg) {
				YoYo.with(Techniques.SlideInLeft).duration(200).playOn(holder.swipeIndicator);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
		}).playOn(holder.swipeIndicator);

	}

	/**
	 * VISIBLE becomes GONE and the row closes; INVISIBLE or GONE becomes VISIBLE, the swipe layout
	 * is made visible, and the row opens.
	 */
	private void toggleToolView(final ViewHolder holder) {
		if (holder.toolView.getVisibility() == LinearLayout.VISIBLE) {
			holder.toolView.setVisibility(LinearLayout.GONE);
			holder.swipeLayout.close();
		}

		else if (holder.toolView.getVisibility() == LinearLayout.INVISIBLE) {
			holder.swipeLayout.setVisibility(SwipeLayout.VISIBLE);
			holder.toolView.setVisibility(LinearLayout.VISIBLE);
			holder.swipeLayout.open();
		}

		else if (holder.toolView.getVisibility() == LinearLayout.GONE) {
			holder.toolView.setVisibility(LinearLayout.VISIBLE);
			holder.swipeLayout.setVisibility(SwipeLayout.VISIBLE);
			holder.swipeLayout.open();
		}

	}

	/**
	 * The initial is cached in the item's reason field and reused on later binds. For example,
	 * label "home" with an empty reason stores and shows "H"; with no label, the unknown string's
	 * first letter is used.
	 */
	private void setLetterTitle(final ViewHolder holder, final com.lorreto.vblocker.model.RuleItem src) {
		try {
			holder.letterView.setBackgroundColor(context.getResources().getColor(R.color.material_red));

			if (!TextUtils.isEmpty(src.getLabel())) {

				if (TextUtils.isEmpty(src.getReason())) {
					src.setReason(src.getLabel().substring(0, 1).toUpperCase());
				}

				holder.letterView.setTitleText(src.getReason());
			}

			else {
				if (TextUtils.isEmpty(src.getReason())) {
					src.setReason(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
				}

				holder.letterView.setTitleText(src.getReason());
			}

		}

		catch (Exception exception) {
			holder.letterView.setVisibility(RoundedLetterView.VISIBLE);
			holder.profileImageView.setVisibility(RoundedImageView.GONE);
			holder.letterView.setTitleText(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
		}

	}

	/**
	 * Clears the shared caches in VBlockerUtils and drops the layout objects and context, so no
	 * rows can be built after this call.
	 */
	public void release() {
		VBlockerUtils.clearAllCaches();
		iconParams = null;
		swipeParams = null;
		inflater = null;
		context = null;
	}
}
