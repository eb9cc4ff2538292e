/*
 * Backs a swipeable list of blocked-call rows, with native ad rows mixed in wherever an item's
 * count is 1. For each row the list view asks getItemViewType first. generateView then builds a
 * row of that kind and stores a CallViewHolder as its tag, and fillValues binds an item into that
 * holder. While binding, fillValues caches the formatted date and time on the item and routes
 * call, SMS, remove and swipe-indicator taps to the CallActionListener. Rows appear only after
 * setItems, and release clears the context and inflater, so no row may be generated or filled
 * after it.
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
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class CallListAdapter extends com.daimajia.swipe.adapters.BaseSwipeAdapter {
		
	private Context context;
	private LayoutInflater inflater;
	private CallActionListener actionListener;
	private ArrayList<ContactItem> items;
	
	/**
	 * Badge texts for each block reason are resolved once in the constructor, so fillValues only
	 * picks one per row instead of reading resources.
	 */
	private String seriesLabel, wordLabel, batteryLabel, internationalLabel, privateNumberLabel, spamLabel, scheduleLabel;
		
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public CallListAdapter(Context context) {
		
		this.context = context;
		// The inflater comes from the application context, while the context itself is kept for
		// resources, the theme colour and preferences.
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		seriesLabel = this.context.getResources().getString(R.string.series);
		wordLabel = this.context.getResources().getString(R.string.word);
		batteryLabel = this.context.getResources().getString(R.string.battery_block);
		internationalLabel = this.context.getResources().getString(R.string.international);
		privateNumberLabel = this.context.getResources().getString(R.string.private_reason);
		spamLabel = this.context.getResources().getString(R.string.spam_reason);
		scheduleLabel = this.context.getResources().getString(R.string.schedule_reason);
		
	}

	/**
	 * Keeps the caller's list by reference and redraws. Passing null empties the list, because
	 * getCount then returns 0.
	 */
	public void setItems(ArrayList<ContactItem> items) 
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	// Id of the swipe layout inside a row
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.call_swipe;
	}
	
	@Override
	public int getViewTypeCount() 
	{
	    // There are two row kinds, 0 for calls and 1 for native ads, and this count must cover
	    // every value getItemViewType returns.
	    return 2;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		// The item's count picks the row kind: 1 gives an ad row, while 0 and any other value, for
		// example 2, fall back to a call row.
		int type = getItemAt(position).getCount();
		
		if(type == 0)
		{
			return 0;
		}
		else if(type == 1)
		{
			return 1;
		}
	    else
	    {
	    	return 0;
	    }
	}

	// Creates the row view: a call row or a native ad row
	@Override
	public View generateView(int position, ViewGroup container) 
	{	
		
		View view = null;
		
		int type = getItemViewType(position);

		// Call rows are inflated from the call layout, and every child view is looked up once into
		// the holder, so fillValues never searches the view tree.
		if (type == 0) 
		{
			view = inflater.inflate(R.layout.call_item_layout, null);
			CallViewHolder holder = new CallViewHolder();
			holder.swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
			holder.nameText = (TextView) view.findViewById(R.id.name_textview);
			holder.featuredText = (TextView) view.findViewById(R.id.call_featured_textview);
			holder.notificationCount = (TextView) view.findViewById(R.id.call_item_count_notifications);
			holder.numberText = (TextView) view.findViewById(R.id.number_textview);
			holder.timeText = (TextView) view.findViewById(R.id.time_textview);
			holder.dateText = (TextView) view.findViewById(R.id.date_textview);
			holder.toolView = (LinearLayout) view.findViewById(R.id.call_item_tool_view);
			holder.callView = (RelativeLayout) view.findViewById(R.id.call_item_call_view);
			holder.smsView = (RelativeLayout) view.findViewById(R.id.call_item_sms_view);
			holder.removeView = (RelativeLayout) view.findViewById(R.id.call_item_remove_view);
			holder.callImage = (ImageView) view.findViewById(R.id.call_item_call_imageview);
			holder.smsImage = (ImageView) view.findViewById(R.id.call_item_sms_imageview);
			// The tool strip is painted with the colour ThemeManager returns for the action bar in
			// this context.
			holder.toolView.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE)));
			holder.swipeIndicator = (ImageView) view.findViewById(R.id.call_swipe_indicator);
			view.setTag(holder);
		} 
		else if (type == 1) 
		{
			CallViewHolder holder = new CallViewHolder();
			// Ad rows are built by AdViewHelper and get no tag, so fillValues finds a null holder
			// for them and leaves them untouched.
			view = AdViewHelper.inflateNativeAd(context, position, container, "ca-app-pub-0000000000000000/0000000000", R.layout.block_call_list_swipe_view_native_ads_layout);
			holder.swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
		}
		
		return view;
	}

	// Fills a call row with the values of its item
	@Override
	public void fillValues(final int position, View view) 
	{
		
		// Only call rows are filled: the holder check excludes untagged ad rows, and the count
		// check excludes items whose count is not 0.
		final CallViewHolder holder = (CallViewHolder) view.getTag();
		final ContactItem item = getItemAt(position);
		
		if(holder != null && item != null && item.getCount() == 0)
		{

									
			holder.nameText.setText(item.getName());
				
			holder.numberText.setText(item.getPhone());
			
			// A timestamp of "0" means the date is not formatted yet. It is parsed from the email
			// and organization fields joined by a space, using the pattern d MMM yyyy
			// kk:mm:ss:SSS, then formatted with the user's date format and stored back on the item
			// so later fills reuse it.
			if(item.getTimestamp().equals("0"))
			{
				item.setTimestamp(VBlockerUtils.formatDate(DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", item.getEmail() + " " + item.getOrganization()), PreferenceStore.getDateFormat(context)));
			}
			
			holder.dateText.setText(item.getTimestamp());
			
			// Same "0" marker and source string as the date, but formatted with formatTime for
			// the time field.
			if(item.getModified().equals("0"))
			{
				item.setModified(VBlockerUtils.formatTime(context, DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", item.getEmail() + " " + item.getOrganization())));
			}
			
			holder.timeText.setText(item.getModified());
			
			// With an empty type the badge is hidden.
			holder.featuredText.setVisibility(View.GONE);
			// Each known type string shows its own badge, and an unknown type keeps the badge
			// hidden, so a recycled row never shows a stale label.
			if(!TextUtils.isEmpty(item.getType()))
			{
				if(item.getType().equals("series"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(seriesLabel);
				}
				else if(item.getType().equals("word"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(wordLabel);
				}
				else if(item.getType().equals("battery"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(batteryLabel);
				}
				else if(item.getType().equals("international"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(internationalLabel);
				}
				else if(item.getType().equals("private number"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(privateNumberLabel);
				}
				else if(item.getType().equals("schedule"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(scheduleLabel);
				}
				else if(item.getType().equals("spam"))
				{
					holder.featuredText.setVisibility(View.VISIBLE);
					holder.featuredText.setText(spamLabel);
				}
				else
				{
					holder.featuredText.setVisibility(View.GONE);
				}
			}
			
			// Only the exact value "read" gives the plain name style with the counter hidden; any
			// other read state is drawn as unread on the highlight background.
			if(item.getReadState().equals("read"))
			{
				holder.nameText.setTextAppearance(context, R.style.NameTextStyle);
				holder.notificationCount.setVisibility(View.GONE);
				view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}
			else
			{
				holder.nameText.setTextAppearance(context, R.style.NameUnreadTextStyle);
				holder.notificationCount.setVisibility(View.VISIBLE);
				view.setBackgroundColor(context.getResources().getColor(R.color.sms_read_color));
			}
			
			// Swipe listener animating the tool icons
			holder.swipeLayout.addSwipeListener(new SimpleSwipeListener()
			{
				// When the row opens, the three tool icons play the Tada animation after a 100 ms
				// delay, lasting 400, 500 and 600 ms, so they settle one after another.
				@Override
				public void onOpen(SwipeLayout layout)
				{

					YoYo
					.with(com.daimajia.androidanimations.library.Techniques.Tada)
					.duration(400)
					.delay(100)
					.playOn(layout.findViewById(R.id.call_item_call_imageview));

					YoYo
					.with(com.daimajia.androidanimations.library.Techniques.Tada)
					.duration(500)
					.delay(100).playOn(layout
					.findViewById(R.id.call_item_sms_imageview));

					YoYo
					.with(com.daimajia.androidanimations.library.Techniques.Tada)
					.duration(600)
					.delay(100).playOn(layout
					.findViewById(R.id.call_item_remove_imageview));

				}

				@Override
				public void onClose(SwipeLayout layout)
				{
					super.onClose(layout);
				}
			});
			
			// Call Button On ItemClick
			holder.callView.setOnClickListener(new View.OnClickListener() 
			{
				// Position and item are captured from this fill, and the listener is replaced on
				// every fill, so a recycled row reports its current item. With no action listener
				// set the tap does nothing and the row stays open.
				public void onClick(View v) 
				{
					if(actionListener != null)
					{
						actionListener.onCallClick(position, item);
						holder.swipeLayout.close();
					}
				}
			});

			// Sms Button On ItemClick
			holder.smsView.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{
					if (actionListener != null)
					{
						actionListener.onSmsClick(position, item);
						holder.swipeLayout.close();
					}			
				}
			});

			// Remove Button On ItemClick
			holder.removeView.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{

					if (actionListener != null)
					{
						actionListener.onRemoveClick(position, item);
						holder.swipeLayout.close();
					}
					
				}
			});
			
			// Swipe Indicator On ItemClick
			holder.swipeIndicator.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v) 
				{

					// An INVISIBLE tool strip is revealed through the indicator slide animation,
					// while a VISIBLE or GONE strip is toggled at once.
					if(holder.toolView.getVisibility() == View.INVISIBLE)
					{
						slideOutAndBack(holder);
					}
					else
					{
						toggleToolView(holder);
					}

				}
			});	
			
		}
		
	}
	
	/**
	 * Slides the indicator out over 700 ms, toggling the tool strip as the slide starts, then
	 * slides the indicator back in over 200 ms once the slide ends.
	 */
	private void slideOutAndBack(final CallViewHolder holder)
	{
			
		YoYo
		.with(com.daimajia.androidanimations.library.Techniques.SlideOutLeft)
		.duration(700)
		.withListener(new Animator.AnimatorListener() 
		{
	        @Override
	        public void onAnimationCancel(Animator animation) 
	        {
	        	
	        }

	        @Override
	        public void onAnimationEnd(Animator animation) 
	        {
		        YoYo
				.with(com.daimajia.androidanimations.library.Techniques.SlideInLeft)
				.duration(200)
				.playOn(holder.swipeIndicator);	        	
	        }

	        @Override
	        public void onAnimationRepeat(Animator animation) 
	        {
	        	
	        }

	        @Override
	        public void onAnimationStart(Animator animation) 
	        {
	        	toggleToolView(holder);
	        }
	    })
	    .playOn(holder.swipeIndicator);
        
	}
	
	/**
	 * Cycles the tool strip: VISIBLE becomes GONE and the swipe closes, while INVISIBLE or GONE
	 * becomes VISIBLE with the swipe layout shown and opened. slideOutAndBack calls it only for an
	 * INVISIBLE strip; otherwise the indicator tap calls it directly.
	 */
	private void toggleToolView(CallViewHolder viewHolder)
	{
		
		if(viewHolder.toolView.getVisibility() == View.VISIBLE)
		{
			viewHolder.toolView.setVisibility(View.GONE);
			viewHolder.swipeLayout.close();
		}
		else if(viewHolder.toolView.getVisibility() == View.INVISIBLE)
		{
			viewHolder.swipeLayout.setVisibility(View.VISIBLE);
			viewHolder.toolView.setVisibility(View.VISIBLE);
			viewHolder.swipeLayout.open();
		}
		else if(viewHolder.toolView.getVisibility() == View.GONE)
		{
			viewHolder.toolView.setVisibility(View.VISIBLE);
			viewHolder.swipeLayout.setVisibility(View.VISIBLE);
			viewHolder.swipeLayout.open();
		}
	}
		
	@Override
	public int getCount() 
	{
		return (items != null)?items.size():0;
	}

	public ContactItem getItemAt(int position) 
	{	
		// Returns null only when no list is set; an index outside the list throws from
		// ArrayList.get.
		return (items != null)?items.get(position):null;	
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are positions, so they change whenever setItems reorders or replaces the list.
		return position;
	}
	
	public void setActionListener(CallActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	/**
	 * Drops the context and inflater. generateView and fillValues dereference both, so call this
	 * only once the adapter no longer feeds a list.
	 */
	public void release()
	{
		inflater = null;
		context = null;
	}

	/**
	 * Holds the child views of one call row, looked up once in generateView and reused by
	 * fillValues and the click handlers.
	 */
	static class CallViewHolder
	{
		SwipeLayout swipeLayout;
		RelativeLayout callView, smsView, removeView;
		TextView nameText, numberText, dateText, timeText, notificationCount, featuredText;
		ImageView callImage, smsImage, swipeIndicator;
		LinearLayout toolView;
	}
	
	/**
	 * Receives row taps with the tapped position and item, and the row's swipe layout is closed
	 * after each callback.
	 */
	public interface CallActionListener
	{
		void onSmsClick(int position, ContactItem item);
		void onRemoveClick(int position, ContactItem item);
		void onCallClick(int position, ContactItem item);		
	}

}
