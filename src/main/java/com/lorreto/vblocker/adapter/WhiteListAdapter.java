/*
 * Drives a swipeable, searchable list of MessageItem entries that mixes ordinary rows with native
 * ad rows. For each position the swipe base class first calls generateView, which picks a layout
 * from getItemViewType and caches child views in a holder. It then calls fillValues, which binds
 * name, number, unread count, date and avatar, and wires the call, SMS, remove and edit buttons to
 * the WhiteListActionListener. setItems fills both the shown list and the full list, and the
 * Filter rebuilds the shown list from the full one on each search.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.lib.RoundedLetterView;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.tasks.FilterTaskQueue;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.FontLoader;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class WhiteListAdapter extends BaseSwipeAdapter implements Filterable {

	private Context context;
	private LayoutInflater inflater;
	private WhiteListActionListener listener;
	/**
	 * Created lazily by getFilter and reused for every later search.
	 */
	private Filter filter;

	/**
	 * What the list currently shows; after a search this is a filtered copy, while allItems stays
	 * the unfiltered source every search starts from.
	 */
	private ArrayList<MessageItem> items;
	private ArrayList<MessageItem> allItems;
	/**
	 * Built once in the constructor from dimension resources; fillValues applies iconBarParams to
	 * the tool bar of word and series rows and swipeLayoutParams to all others.
	 */
	private FrameLayout.LayoutParams iconBarParams;
	private FrameLayout.LayoutParams swipeLayoutParams;

	private int iconBarWidth;
	private int iconBarHeight;
	private int swipeItemHeight;
	/**
	 * Static, so each new adapter reloads it and all instances share the font loaded last.
	 */
	private static Typeface labelTypeface;

	public WhiteListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconBarWidth = (int) context.getResources().getDimension(
				R.dimen.menu_icon_bar_height);
		swipeItemHeight = (int) context.getResources().getDimension(
				R.dimen.blackList_swipe_item_height);
		iconBarHeight = (int) context.getResources().getDimension(
				R.dimen.menu_icon_bar_height);
		iconBarParams = new FrameLayout.LayoutParams(iconBarWidth,
				iconBarHeight);
		swipeLayoutParams = new FrameLayout.LayoutParams(swipeItemHeight, 0);

		labelTypeface = FontLoader
				.loadFontAsset(context, "description.ttf");
	}

	public void setItems(ArrayList<MessageItem> items) {
		this.items = items;
		// Both fields point at the same list until a search replaces items with a filtered copy.
		allItems = this.items;

		notifyDataSetChanged();
	}

	public void setOnItemActionListener(WhiteListActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	public MessageItem getItemAt(int index) {
		return items != null ? items.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.whiteList_swipe;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts, matching getItemViewType: 0 for ordinary rows and 1 for native ad rows.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's getPosition value picks the type: 1 gives the ad layout, while 0 or any other
		// value gives the ordinary layout. A null item here throws, so items must be set before
		// the list asks for views.
		int type = getItemAt(position).getPosition();
		if (type == 0) {
			return 0; // is not native ad.
		} else if (type == 1) {
			return 1; // is native ad
		} else {
			return 0;
		}
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View view = null;
		int type = getItemViewType(position);

		if (type == 0) {
			view = inflater.inflate(R.layout.whitelist_item_layout, null);

			final WhiteListViewHolder holder = new WhiteListViewHolder();
			holder.swipeLayout = (SwipeLayout) view
					.findViewById(getSwipeLayoutResourceId(position));
			holder.nameText = (TextView) view
					.findViewById(R.id.name_textview);
			holder.numberText = (TextView) view
					.findViewById(R.id.number_textview);
			holder.dateText = (TextView) view
					.findViewById(R.id.date_textview);
			holder.unreadCountText = (TextView) view
					.findViewById(R.id.block_unread_count_textview);

			holder.toolView = (LinearLayout) view.findViewById(R.id.tool_view);
			holder.callView = (RelativeLayout) view
					.findViewById(R.id.call_view);
			holder.smsView = (RelativeLayout) view
					.findViewById(R.id.sms_view);
			holder.removeView = (RelativeLayout) view
					.findViewById(R.id.remove_view);
			holder.editView = (RelativeLayout) view.findViewById(R.id.edit_view);
			holder.swipeIndicator = (ImageView) view
					.findViewById(R.id.swipe_indicator);

			holder.removeIcon = (ImageView) view
					.findViewById(R.id.remove_imageview);
			holder.callIcon = (ImageView) view.findViewById(R.id.call_imageview);
			holder.smsIcon = (ImageView) view.findViewById(R.id.sms_imageview);
			holder.toolView.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, -1)));

			holder.photoView = (RoundedImageView) view
					.findViewById(R.id.whitelist_profile_pic_imageview);
			holder.letterView = (RoundedLetterView) view.findViewById(R.id.whitelist_rounded_letter_view);
			holder.letterView.setTextTypeface(labelTypeface);
			holder.letterView.setBackgroundColor(context.getResources().getColor(R.color.material_green));

			// Swiping is turned off for ordinary rows; their actions are reached through the
			// buttons and the swipe indicator.
			holder.swipeLayout.setSwipeEnabled(false);
			view.setTag(holder);
		} else if (type == 1) {
			// Ad rows get a holder that is not stored as the view's tag, so fillValues finds no
			// holder for them and binds nothing.
			final WhiteListViewHolder holder = new WhiteListViewHolder();
			view = AdViewHelper.inflateNativeAd(context, position, parent, "ca-app-pub-0000000000000000/0000000000", R.layout.whitelist_swipe_view_native_ads_layout);
			holder.swipeLayout = (SwipeLayout) view
					.findViewById(getSwipeLayoutResourceId(position));
		}

		return view;
	}

	@Override
	public void fillValues(final int position, View view) {

		final WhiteListViewHolder holder = (WhiteListViewHolder) view.getTag();
		final MessageItem message = getItemAt(position);

		if (holder != null && message != null) {

			// An address of "word" or "series" marks a pattern entry, which shows only the edit
			// button. Any other non-empty address hides the tool bar and shows call, SMS and
			// remove. With an empty address, the views keep whatever state a recycled row left.
			if (!TextUtils.isEmpty(message.getAddress())) {
				if (message.getAddress().equals("word")
						|| message.getAddress().equals("series")) {
					holder.toolView.setLayoutParams(iconBarParams);
					holder.editView.setVisibility(View.VISIBLE);
					holder.callView.setVisibility(View.GONE);
					holder.smsView.setVisibility(View.GONE);
					holder.removeView.setVisibility(View.GONE);
				} else {
					holder.toolView.setVisibility(View.GONE);
					holder.toolView.setLayoutParams(swipeLayoutParams);
					holder.editView.setVisibility(View.GONE);
					holder.callView.setVisibility(View.VISIBLE);
					holder.smsView.setVisibility(View.VISIBLE);
					holder.removeView.setVisibility(View.VISIBLE);
				}
			}
			
			// Priority holds the unread count as text, and "0" hides the badge. A parsed value of
			// 100 or more shows "99+", so 150 becomes "99+". Anything else is shown as is, so 42
			// shows "42"; text that does not parse leaves count at 0 and also falls through to be
			// shown as is.
			if(!TextUtils.isEmpty(message.getPriority())) {
				int count = 0;
				try {
					count = Integer.parseInt(message.getPriority());
				} catch(Exception  e) {}

				if (message.getPriority().equals("0")) {
					holder.unreadCountText.setVisibility(View.GONE);
				} else if(count >= 100) {
					holder.unreadCountText.setVisibility(View.VISIBLE);
					holder.unreadCountText.setText("99+");
				} else {
					holder.unreadCountText.setVisibility(View.VISIBLE);
					holder.unreadCountText.setText(message.getPriority());
				}
			} else {
				holder.unreadCountText.setVisibility(View.GONE);
			}

			// Only entries with a number get an avatar. The letter view is shown first, with the
			// upper-cased first letter of the subject, or of the unknown-name string when there is
			// no subject. That initial is cached in displayName so later binds skip the substring.
			if (!TextUtils.isEmpty(message.getBody())) {
				holder.letterView.setVisibility(View.VISIBLE);
				holder.photoView.setVisibility(View.GONE);
				bindTitle(holder, message);

				if (!TextUtils.isEmpty(message.getSubject())) {
					if (TextUtils.isEmpty(message.getDisplayName())) {
						message.setDisplayName(message.getSubject().substring(0, 1).toUpperCase());
					}
					holder.letterView.setTitleText(message.getDisplayName());
				} else {
					if (TextUtils.isEmpty(message.getDisplayName())) {
						message.setDisplayName(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
					}
					holder.letterView.setTitleText(message.getDisplayName());
				}

				// Unselected items are handed, with this holder, to FilterTaskQueue; selected
				// items instead look up a contact photo URI for the number.
				if(!message.isSelected()) {
					FilterTaskQueue.getInstance().start(context, message, holder);
				} else {
					Uri uri = VBlockerUtils.getContactUri(context, message.getBody());
					// Besides null, a URI whose text is "null" is also rejected. Picasso loads the
					// photo and swaps the photo view in for the letter view only on success, so a
					// failed load leaves the letter avatar showing.
					if (uri != null && !uri.toString().equals("null")) {
						Picasso.with(context)
						.load(uri)
						.into(holder.photoView, new Callback() {
							@Override
							public void onError() {
							}

							@Override
							public void onSuccess() {
								holder.photoView.setVisibility(View.VISIBLE);
								holder.letterView.setVisibility(View.GONE);
							}
						});
					} else {
						holder.letterView.setVisibility(View.VISIBLE);
						holder.photoView.setVisibility(View.GONE);
						bindTitle(holder, message);
					}
				}
			}

			if (!TextUtils.isEmpty(message.getSubject())) {
				holder.nameText.setText(message.getSubject());
			} else {
				holder.nameText.setText(BlockerApplication.getUnknownString());
			}

			holder.numberText.setText(message.getBody());

			// A score of "0" marks a date not yet formatted. The folder text is parsed with "d MMM
			// yyyy kk:mm:ss:SSS", formatted by VBlockerUtils, and cached back into score.
			if (message.getScore().equals("0")) {
				message.setScore(VBlockerUtils.formatMessageDate(
						context,
						DateUtil.parseDateMillis(
								"d MMM yyyy kk:mm:ss:SSS",
								message.getFolder())));
			}
			holder.dateText.setText(message.getScore());

			// Opening the swipe layout closes it again at once and plays a Tada animation on the
			// call, SMS and remove icons. The animations last 400, 500 and 600 ms, so they finish
			// one after another.
			holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					holder.swipeLayout.close();

					YoYo.with(Techniques.Tada).duration(400L).delay(100L).playOn(layout.findViewById(R.id.call_imageview));
					YoYo.with(Techniques.Tada).duration(500L).delay(100L).playOn(layout.findViewById(R.id.sms_imageview));
					YoYo.with(Techniques.Tada).duration(600L).delay(100L).playOn(layout.findViewById(R.id.remove_imageview));
				}

				@Override
				public void onClose(SwipeLayout layout) {
					super.onClose(layout);
				}

			});

			// Each action calls the listener with this row's position and item and then closes the
			// swipe layout; with no listener set, a tap does nothing.
			holder.callView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onCallClicked(position, message);
						holder.swipeLayout.close();
					}
				}
			});

			holder.smsView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSmsClicked(position, message);
						holder.swipeLayout.close();
					}
				}
			});

			holder.removeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRemoveClicked(position, message);
						holder.swipeLayout.close();
					}
				}
			});

			holder.editView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onEditClicked(position, message);
						holder.swipeLayout.close();
					}
				}
			});
			
			// The swipe indicator triggers the same edit callback as the edit button.
			holder.swipeIndicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onEditClicked(position, message);
						holder.swipeLayout.close();
					}
				}
			});
		}
	}

	/**
	 * Sets the green letter background and the initial, using the same displayName caching as
	 * fillValues. If anything throws, it falls back to the letter view showing the unknown-name
	 * string's first letter.
	 */
	private void bindTitle(WhiteListViewHolder holder, MessageItem message) {
		try {
			holder.letterView.setBackgroundColor(context.getResources().getColor(R.color.material_green));

			if (!TextUtils.isEmpty(message.getSubject())) {
				if (TextUtils.isEmpty(message.getDisplayName())) {
					message.setDisplayName(message.getSubject().substring(0, 1).toUpperCase());
				}
				holder.letterView.setTitleText(message.getDisplayName());
			} else {
				if (TextUtils.isEmpty(message.getDisplayName())) {
					message.setDisplayName(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
				}
				holder.letterView.setTitleText(message.getDisplayName());
			}
		} catch (Exception e) {
			holder.letterView.setVisibility(View.VISIBLE);
			holder.photoView.setVisibility(View.GONE);
			holder.letterView.setTitleText(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
		}
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Matching ignores case because both the query and the fields are lower-cased,
					// so "Jo" becomes "jo" and matches a subject "John". The constraint must not
					// be null, since toString is called on it directly.
					String constraintStr = constraint.toString().toLowerCase();
					FilterResults filterResults = new FilterResults();
					ArrayList<MessageItem> allEntries = allItems;
					// With no source entries, values stays null and publishResults sets items to
					// null, which getCount reports as an empty list.
					if (allEntries != null && allEntries.size() > 0) {
						int count = allEntries.size();
						final ArrayList<MessageItem> list = new ArrayList<MessageItem>(count);

						MessageItem message;
						String subject;
						String body;

						for (int i = 0; i < count; i++) {
							message = allEntries.get(i);
							subject = message.getSubject();
							body = message.getBody();
							try {
								// An item is kept if its subject contains the query, or failing
								// that if its number does. Each item is added at most once, and
								// source order is kept.
								if (!TextUtils.isEmpty(subject) && subject.toLowerCase().contains(constraintStr)) {
									list.add(allEntries.get(i));
								} else if (!TextUtils.isEmpty(body) && body.toLowerCase().contains(constraintStr)) {
									list.add(allEntries.get(i));
								}
							} catch(Exception e) {
								DebugLog.log("White Search ERR->" + e.getMessage());
							}
						}
						filterResults.values = list;
						filterResults.count = list.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Replaces only the shown list and leaves allItems untouched, so the next
					// search filters the full set again.
					items = (ArrayList<MessageItem>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}

	/**
	 * Drops the context, inflater and layout params. generateView and fillValues need these, so no
	 * rows may be bound after this call.
	 */
	public void clearReferences() {
		iconBarParams = null;
		swipeLayoutParams = null;
		inflater = null;
		context = null;
	}

	/**
	 * The holder is passed to FilterTaskQueue, which lives in another package and can reach only
	 * the class's public photo and letter views.
	 */
	public static class WhiteListViewHolder {
		SwipeLayout swipeLayout;
		TextView nameText;
		TextView numberText;
		TextView dateText;
		TextView unreadCountText;
		RelativeLayout callView;
		RelativeLayout smsView;
		RelativeLayout removeView;
		RelativeLayout editView;
		LinearLayout toolView;
		ImageView removeIcon;
		ImageView callIcon;
		ImageView swipeIndicator;
		ImageView smsIcon;
		public RoundedImageView photoView;
		public RoundedLetterView letterView;
	}

	/**
	 * Callbacks for the row buttons; each receives the position in the currently shown, possibly
	 * filtered, list and the item itself.
	 */
	public interface WhiteListActionListener {
		public void onCallClicked(int position, MessageItem item);

		public void onSmsClicked(int position, MessageItem item);

		public void onRemoveClicked(int position, MessageItem item);

		public void onEditClicked(int position, MessageItem item);
	}

}
