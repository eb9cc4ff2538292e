/*
 * Shows one contact passed in the launching intent under "contact_item" and lets the user call it,
 * text it, edit it, report it as spam, mark it as a favorite, or add it to or remove it from the
 * blocklist and whitelist. On create it binds the views and runs ContactActionTask with action 5,
 * which reads the favorite, blocked and whitelisted state from BlockerDao and then refreshes the
 * star icon and the list labels. Blocklist and whitelist clicks reuse the same task with action 2
 * or 4. The shared action field tells both the background step and the UI step which branch to
 * take. Favorites go through a separate FavoriteToggleTask driven by the markFavorite and
 * isFavorite fields. The contact's sort key serves as its phone number throughout.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.SimInfo;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.VBlockerUtils;

public class ContactDetailsActivity extends Activity {
	private Context context;
	
	/**
	 * The contact on screen. Its checked flag tracks blocked state and its visible flag tracks
	 * whitelisted state; the action-5 load and the two toggles overwrite both flags.
	 */
	private IndexedContact contactItem;
	
	private RoundedImageView photoView;
	private TextView nameView;
	private TextView numberView;
	
	private RelativeLayout callView;
	private RelativeLayout smsView;
	private RelativeLayout blocklistView;
	private RelativeLayout whitelistView;
	private RelativeLayout reportSpamView;
	private RelativeLayout editView;
	
	private FancyButton sim1CallButton;
	private FancyButton sim2CallButton;
	private RelativeLayout sim1View;
	private RelativeLayout sim2View;
	
	private TextView blocklistTextView;
	private TextView whitelistTextView;
	
	private RelativeLayout favoriteView;
	private ImageView favoriteImageView;
	
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private TextView titleView;
	
	// 2: toggle blocklist, 4: toggle whitelist, 5: load the contact's current state
	private int action;
	/**
	 * Whether the contact is stored as a favorite. The action-5 load and FavoriteToggleTask set it
	 * after their DAO calls; updateFavoriteIcon and the star click read it.
	 */
	private boolean isFavorite;
	/**
	 * The direction of the pending favorite change. The star click sets it to the opposite of
	 * isFavorite, and FavoriteToggleTask reads it in both its background step and its UI step.
	 */
	private boolean markFavorite;
	/**
	 * Only one favorite task is kept at a time; startFavoriteTask replaces it.
	 */
	private FavoriteToggleTask favoriteTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_fragment_details_layout);
		context = this;
		TrackerManager.getInstance().trackScreen(context, "Contact detail screen launched");
		
		// Cancel is the default result, so the caller gets RESULT_OK only after a favorite change
		// succeeds.
		setResult(RESULT_CANCELED);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			contactItem = (IndexedContact) extras.getSerializable("contact_item");
		}
		
		// Without a contact there is nothing to show, so the activity closes at once.
		if(contactItem != null){
			bindViews();
			
			// This is set before the task starts because the task reads the field, not a copy
			// taken when the task was created.
			action = 5;
			runContactAction();

			updateSimVisibility();
			loadAds();
			setClickListeners();
			applyTheme();
			loadContactDetails();
		}else{
			finish();
		}
	}
	
	/**
	 * Each call creates a new ContactActionTask. Its branch comes from the action field as it
	 * stands when each step of the task runs.
	 */
	public void runContactAction(){
		new ContactActionTask().execute2();
	}
	
	/**
	 * Each label offers the opposite of the current state. For example, a blocked contact (checked
	 * true) shows the remove-from-blocklist text.
	 */
	private void updateListLabels(){
		if(contactItem.isChecked()){
			blocklistTextView.setText(getString(R.string.remove_from_blocklist));
		}else{
			blocklistTextView.setText(getString(R.string.add_to_blocklist));
		}
		
		if(contactItem.isVisible()){
			whitelistTextView.setText(getString(R.string.remove_from_whitelist));
		}else{
			whitelistTextView.setText(getString(R.string.add_to_whitelist));
		}
	}
	
	/**
	 * Only the back view is handled here; any other view id is ignored.
	 */
	public void viewClickHandler(View view){
		switch (view.getId()) {
			case R.id.back_view:
				finish();
			break;
	
			default:
			break;
		}
	}
	
	/**
	 * Shows a call-by-SIM row for each SIM that SimInfo reports as active. For example, if only
	 * SIM 2 is active, sim1View is hidden and sim2View is shown. If SimInfo is null or anything
	 * throws, both rows are hidden.
	 */
	private void updateSimVisibility(){
		try{
			SimInfo simInfo = SimInfo.create(context);
			if(simInfo != null){
				boolean hasSim1 = simInfo.isSim1Active();
				boolean hasSim2 = simInfo.isSim2Active();
				
				if(hasSim1 && hasSim2){
					sim1View.setVisibility(View.VISIBLE);
					sim2View.setVisibility(View.VISIBLE);
				}else if(hasSim1){
					sim1View.setVisibility(View.VISIBLE);
					sim2View.setVisibility(View.GONE);
				}else if(hasSim2){
					sim1View.setVisibility(View.GONE);
					sim2View.setVisibility(View.VISIBLE);
				}else{
					sim1View.setVisibility(View.GONE);
					sim2View.setVisibility(View.GONE);
				}
			}else{
				sim1View.setVisibility(View.GONE);
				sim2View.setVisibility(View.GONE);
			}
		}catch(Exception e){
			sim1View.setVisibility(View.GONE);
			sim2View.setVisibility(View.GONE);
		}
	}
	
	private void setClickListeners() {
		favoriteView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The tap only records which way to go. isFavorite changes later, inside the task,
				// after the DAO call has run.
				if(isFavorite){
					markFavorite = false;
				}else{
					markFavorite = true;
				}
				// The favorite entry carries the name as password and the number as username, the
				// same shape the action-5 load uses to query favorites.
				AccountSettings entry = new AccountSettings();
				entry.setPassword(contactItem.getName());
				entry.setUsername(contactItem.getSortKey());
				startFavoriteTask(entry);
			}
		});

		callView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = contactItem.getSortKey();
				// An empty number dials nothing, but the click is still tracked. If the SIM is
				// ready, a picker dialog is shown; otherwise the call is placed directly.
				if(!TextUtils.isEmpty(number)){
					if(VBlockerUtils.isSimCardReady(context)){
						VBlockerUtils.showSimPickerDialog(ContactDetailsActivity.this, number);
					}else{
						VBlockerUtils.makeCall(context, number);
					}
				}
				TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Call");
			}
		});
		
		smsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = contactItem.getSortKey();
				// Texting is offered only for a non-empty number.
				if(!TextUtils.isEmpty(number)){
					VBlockerUtils.replySms(context, number);
				}
			}
		});
		
		blocklistView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is set before the task runs, so the task takes the blocklist branch.
				action = 2;
				runContactAction();
			}
		});
		
		whitelistView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action = 4;
				runContactAction();
			}
		});
		
		reportSpamView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty number or name is left unset on the SpamItem rather than copied over as
				// an empty string.
				if(contactItem != null){
					SpamItem spamItem = new SpamItem();
					String number = contactItem.getSortKey();
					String name = contactItem.getName();
					if(!TextUtils.isEmpty(number)){
						spamItem.setSpamNumber(number);
					}
					if(!TextUtils.isEmpty(name)){
						spamItem.setSpamTitle(name);
					}
					
					Intent reportSpamIntent = new Intent(context, ReportSpamActivity.class);
					reportSpamIntent.putExtra("spam_item", spamItem);
					context.startActivity(reportSpamIntent);
					TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Report Spam");
				}
			}
		});
		
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = contactItem.getSortKey();
				String name = contactItem.getName();
				// Editing needs both a name and a number; if either is empty, addContact is
				// skipped, but the click is still tracked.
				if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)){
					VBlockerUtils.addContact(context, name, number);
				}
				TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Edit");	
			}
		});
		
		sim1CallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = contactItem.getSortKey();
				// The SIM buttons pass index 0 for SIM 1 and 1 for SIM 2. The number is not
				// checked for emptiness here.
				VBlockerUtils.makeCallBySim(context, number, 0);
			}
		});
		
		
		sim2CallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = contactItem.getSortKey();
				VBlockerUtils.makeCallBySim(context, number, 1);
			}
		});
	}
	
	private void bindViews(){
		favoriteImageView = (ImageView) findViewById(R.id.add_to_favorite_imageview);
		favoriteView = (RelativeLayout) findViewById(R.id.add_to_favorite_view);
		
		blocklistTextView = (TextView) findViewById(R.id.add_to_blocklist_textview);
		whitelistTextView = (TextView) findViewById(R.id.add_to_whitelist_textview);
		editView = (RelativeLayout) findViewById(R.id.contact_edit_view);
		
		photoView = (RoundedImageView) findViewById(R.id.contact_details_photo);
		
		nameView = (TextView) findViewById(R.id.contact_name);
		numberView = (TextView) findViewById(R.id.contact_number);
		
		callView = (RelativeLayout) findViewById(R.id.call_view);
		smsView = (RelativeLayout) findViewById(R.id.sms_view);
		
		blocklistView = (RelativeLayout) findViewById(R.id.blocklist_view);
		whitelistView = (RelativeLayout) findViewById(R.id.whitelist_view);
		reportSpamView = (RelativeLayout) findViewById(R.id.report_spam_view);
		
		sim1CallButton = (FancyButton) findViewById(R.id.dialer_call_sim1_button);
		sim2CallButton = (FancyButton) findViewById(R.id.dialer_call_sim2_button);
		sim1View = (RelativeLayout) findViewById(R.id.sim1_view);
		sim2View = (RelativeLayout) findViewById(R.id.sim2_view);
		
		titleView = (TextView) findViewById(R.id.title);
		
		// The title shows the name unless the name is empty or equals the app's unknown label
		// (ignoring case); in those cases it falls back to the number. If the number is also
		// empty, the title keeps its layout text.
		String displayName = contactItem.getName();
		if(!TextUtils.isEmpty(displayName)){
			if(displayName.equalsIgnoreCase(BlockerApplication.getUnknownString())){
				if(!TextUtils.isEmpty(contactItem.getSortKey())){
					titleView.setText(contactItem.getSortKey());
				}
			}else{
				titleView.setText(displayName);
			}
		}else{
			if(!TextUtils.isEmpty(contactItem.getSortKey())){
				titleView.setText(contactItem.getSortKey());
			}
		}
	}
	
	private void loadAds(){
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.bottom_ads_view);
		// The banner is loaded into the bottom ads container with a fixed ad unit id.
		VBlockerUtils.loadBannerAd(context, layout,
				"ca-app-pub-0000000000000000/0000000000");
	}
	
	private void applyTheme(){
		// The root and title bar views are looked up once and cached, then colored from
		// ThemeManager on each call.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
	}

	private void loadContactDetails(){	
		new Thread(){
			@Override
			public void run() {
				// The worker thread only posts back to the UI thread, so the photo lookup and text
				// updates both run on the UI thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(context != null){
							try{
								String number = contactItem.getSortKey();
								String name = contactItem.getName();
								// The name and number are filled in only when the number is
								// non-empty. A null photo, or any exception, gives the default
								// avatar.
								if(!TextUtils.isEmpty(number)){
									numberView.setText(number);
									nameView.setText(name);
									
									Bitmap bitmap = VBlockerUtils.getContactPhoto(context, number);
									if(bitmap != null){
										photoView.setImageBitmap(bitmap);
									}else{
										photoView.setImageResource(R.drawable.ic_default_avtar);
									}
								}
							}catch(Exception e){
								photoView.setImageResource(R.drawable.ic_default_avtar);
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Returns the new blocked state. Removal first tries an exact match and, if that returns
	 * false, falls back to removeBlacklistItemByNumberLike. Adding needs a non-empty number; with
	 * an empty number the item is left unchanged and false is returned, and the caller picks its
	 * toast from this value alone.
	 */
	private boolean toggleBlocklist(IndexedContact item){
		boolean checkedNew = false;
		if(item != null){
			String number = item.getSortKey();
			String name = item.getName();
			if(item.isChecked()){
				if(!BlockerDao.removeBlacklistItem(context, number)){
					BlockerDao.removeBlacklistItemByNumberLike(context, number);
				}
				checkedNew = false;
				item.setChecked(checkedNew);
				TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Remove From Blocklist");
			}else{
				if(!TextUtils.isEmpty(number)){
					// The new rule gets the date string as category, the millisecond time as
					// target, the name (or the unknown label) as label, the number as pattern, and
					// "call" as description. markEntrySelected runs on it before it is stored.
					RuleItem smsItem = new RuleItem();
					smsItem.setCategory(VBlockerUtils.getDateString());
					smsItem.setTarget(VBlockerUtils.getTimeWithMillis());
					if(!TextUtils.isEmpty(name)){
						smsItem.setLabel(name);
					}else{
						smsItem.setLabel(BlockerApplication.getUnknownString());
					}
					smsItem.setPattern(number);
					smsItem.setDescription("call");
					VBlockerUtils.markEntrySelected(context, smsItem);
					BlockerDao.addBlockItem(context, smsItem);
					
					checkedNew = true;
					item.setChecked(checkedNew);
					TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Add To Blocklist");
				}
			}
		}
		return checkedNew;
	}
	
	/**
	 * Returns the new whitelisted state. Removal clears the visible flag first and then matches
	 * the DAO row by a MessageItem with the name as subject and the number as body. Adding needs a
	 * non-empty number and also fills in the date, thread id, address "call" and enabled "true",
	 * passing false to addWhiteNumber.
	 */
	private boolean toggleWhitelist(IndexedContact item){
		boolean checkedNew = false;
		if(item != null){
			String number = item.getSortKey();
			String name = item.getName();
			if(item.isVisible()){
				checkedNew = false;
				item.setVisible(checkedNew);
				
				MessageItem smsItem = new MessageItem();
				smsItem.setSubject(name);
				smsItem.setBody(number);
				BlockerDao.removeWhitelistItem(context, smsItem);
				TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Remove From Whitelist");
			}else{
				if(!TextUtils.isEmpty(number)){
					MessageItem smsItem = new MessageItem();
					smsItem.setDate(VBlockerUtils.getDateString());
					smsItem.setThreadId(VBlockerUtils.getTimeWithMillis());
					smsItem.setSubject(name);
					smsItem.setBody(number);
					smsItem.setAddress("call");
					smsItem.setEnabled("true");
					BlockerDao.addWhiteNumber(context, smsItem, false);

					checkedNew = true;
					item.setVisible(checkedNew);
					TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Add To Whitelist");
				}
			}
		}
		return checkedNew;
	}
	
	/**
	 * Runs the DAO reads and writes through BackgroundTask's background step and applies the
	 * results on the UI step. The super hooks run only while context is still set.
	 */
	private class ContactActionTask extends BackgroundTask<Void, Void, Boolean>{
		/**
		 * This stays false for action 5, and for any exception thrown before it is assigned, so
		 * those runs report false.
		 */
		boolean succeeded;
		@Override
		protected void onPreExecute2() {
			if (context != null) {
				super.onPreExecute2();
			}
		}
		
		@Override
		protected Boolean doInBackground2(Void... params) {
			try{
				switch (action) {
					case 2:
						succeeded = toggleBlocklist(contactItem);
					break;
					
					case 4:
						succeeded = toggleWhitelist(contactItem);
					break;
					
					// The load makes three lookups (favorite, blocked and whitelisted), each keyed
					// by the contact's name and number.
					case 5:
						AccountSettings entry = new AccountSettings();
						entry.setPassword(contactItem.getName());
						entry.setUsername(contactItem.getSortKey());
						isFavorite = BlockerDao.isFavoriteExist(context, entry);
						
						RuleItem blackItem = new RuleItem();
						blackItem.setLabel(contactItem.getName());
						blackItem.setPattern(contactItem.getSortKey());
						// isChecked means blocked throughout this class.
						contactItem.setChecked(BlockerDao.isBlockItemExist(context, blackItem));
						
						MessageItem whiteItem = new MessageItem();
						whiteItem.setSubject(contactItem.getName());
						whiteItem.setBody(contactItem.getSortKey());
						contactItem.setVisible(BlockerDao.isWhitelistExist(context, whiteItem));
					break;
					
					default:
					break;
				}
			}catch(Exception e){
				return succeeded;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				
				switch (action) {
					case 2:
						// After a blocklist change, BlockingManager is re-initialized and a
						// broadcast is sent before the toast and label refresh.
						BlockingManager.getInstance().initialize(context, 3);
						context.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
						// A true result means the contact is now blocked, so the add toast shows;
						// false shows the remove toast.
						if(result){
							VBlockerUtils.showToast(context, getString(R.string.add_black_success));
						}else{
							VBlockerUtils.showToast(context, getString(R.string.remove_black_success));
						}
						updateListLabels();
					break;
	
					case 4:	
						// The whitelist branch follows the same order as the blocklist one, with
						// its own initialize argument, broadcast and toasts.
						BlockingManager.getInstance().initialize(context, 2);
						context.sendBroadcast(new Intent("vblocker.intent.action.WHITELIST_UPDATED"));
						if(result){
							VBlockerUtils.showToast(context, getString(R.string.add_whitelist_success));
						}else{
							VBlockerUtils.showToast(context, getString(R.string.remove_whitelist_success));
						}
						updateListLabels();
					break;
					
					case 5:
						// Load results only refresh the icon and labels; no broadcast or toast is
						// sent.
						updateFavoriteIcon();
						updateListLabels();
					break;
					
					default:
					break;
				}
			}
		}
	}
	
	private void startFavoriteTask(AccountSettings item){
		// Any earlier favorite task is cancelled and its reference dropped before the new one
		// starts.
		if(favoriteTask != null){
			favoriteTask.cancel2(true);
			favoriteTask = null;
		}	
		favoriteTask = new FavoriteToggleTask(item);
		favoriteTask.execute2();
	}
	
	/**
	 * Adds or removes the entry depending on markFavorite. isFavorite is set after the DAO call
	 * whatever the call returns, but the toast, RESULT_OK and icon update happen only when the
	 * result is true.
	 */
	public class FavoriteToggleTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * The true start value is always replaced, either by the DAO result or by false on an
		 * exception.
		 */
		boolean succeeded = true;
		AccountSettings entry;
		
		public FavoriteToggleTask(AccountSettings item) {
			entry = item;
		}
		
		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try{
				if(markFavorite){
					succeeded = BlockerDao.addFavorite(context, entry);
					isFavorite = true;
				}else{
					succeeded = BlockerDao.removeFavorite(context, entry);
					isFavorite = false;
				}
			}catch(Exception e){
				succeeded = false;
			}
			return succeeded;
		}
		
		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				if(result){
					if(markFavorite){
						VBlockerUtils.showToast(context, getString(R.string.added_favorite));
						TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Marked Favorite");
					}else{
						VBlockerUtils.showToast(context, getString(R.string.remove_favorite));
						TrackerManager.getInstance().trackScreen(context, "Contacts Detail - Marked Unfavorite");
					}
					setResult(RESULT_OK);
					updateFavoriteIcon();
				}
			}
		}
	}
	
	private void updateFavoriteIcon(){
		// A favorite shows the remove-star icon, so the star always offers the next action.
		if(isFavorite){
			favoriteImageView.setImageResource(R.drawable.ic_menu_star_remove);
		}else{
			favoriteImageView.setImageResource(R.drawable.ic_menu_star);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(context != null){
			if(favoriteTask != null){
				favoriteTask.cancel2(true);
				favoriteTask = null;
			}
			titleView = null;
			sim2CallButton =null;
			whitelistTextView =null;
			blocklistTextView =null;
			sim1CallButton =null;
			sim1View =null;
			sim2View =null;
			rootView =null;
			titleBarView =null;
			contactItem =null;
			photoView =null;
			nameView =null;
			numberView =null;
			callView =null;
			smsView =null;
			blocklistView =null;
			whitelistView =null;
			reportSpamView =null;
			editView =null;
			rootView =null;
			titleBarView =null;
			context =null;
			super.onDestroy();
		}
	}
}
