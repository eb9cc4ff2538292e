/*
 * Shows the call history for one phone number, which arrives as a serialized "recent_item" extra,
 * above a header with the contact's name, number and photo. The screen also offers call, message,
 * add-contact and favorite actions. onCreate closes the screen at once when the extra is missing.
 * Otherwise it binds views, adds the header to the list and starts a background task that queries
 * the system call log and hands the rows to the list adapter. Favorite state lives in isFavorite,
 * which background tasks set through BlockerDao and updateFavoriteIcon then draws. onDestroy
 * cancels the three tasks and nulls context, and each post-execute callback checks context before
 * touching views.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.CallLogAdapter;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.CallRecord;
import com.lorreto.vblocker.model.SettingsData;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateFormatUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class CallDetailsActivity extends Activity {

	private Context context;

	private RelativeLayout rootLayout, titleBarLayout;

	private TextView noResultsView, titleView;

	private ImageView favoriteButton;

	private ListView callListView;

	/**
	 * Stays null when the number is empty or before the load finishes; showCallLogs treats null
	 * like an empty list.
	 */
	private ArrayList<CallRecord> callLogs;

	private LoadCallLogsTask loadTask;

	private ToggleFavoriteTask favoriteTask;

	private CheckFavoriteTask checkFavoriteTask;

	private CallLogAdapter adapter;

	/**
	 * Target state chosen by the star click, the opposite of isFavorite at that moment;
	 * ToggleFavoriteTask reads it both in the background and when picking the toast.
	 */
	private boolean pendingFavorite;

	private RoundedImageView contactPhoto;
	private TextView contactNumber, contactName;
	private LayoutInflater layoutInflater;

	/**
	 * getHeader() supplies the phone number and getPlaceholder() the display name everywhere in
	 * this class.
	 */
	private SettingsData recentItem;

	/**
	 * Written from background tasks and read on the UI thread; it starts false until
	 * CheckFavoriteTask returns.
	 */
	private boolean isFavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_call_history_layout);
		context = this;

		TrackerManager.getInstance().trackScreen(this, "Call Logs detail screen launched");

		// No other setResult call appears here, so a caller that started this screen for a result
		// always receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			recentItem = (SettingsData) (bundle.getSerializable("recent_item"));
		}
		// Every later step reads recentItem, so without the extra the screen finishes immediately.
		if (recentItem != null) {
			// bindViews must run before setupHeader, because setupHeader adds the header to
			// callListView, which bindViews looks up.
			bindViews();
			loadAds();
			setupHeader();
			setupClickListeners();
			applyTheme();
			startLoadingCallLogs();
			/**
			 * Check contact exists in contact list or not. If exists then
			 * display favorite option.
			 */
			if (BlockingManager.getInstance().getContactItem(context, recentItem.getHeader()) != null) {
				favoriteButton.setVisibility(View.VISIBLE);
				// The key puts the display name in password and the number in username, the same
				// pairing the star click builds, so the check and the toggle address the same
				// favorite record.
				AccountSettings item = new AccountSettings();
				item.setPassword(recentItem.getPlaceholder());
				item.setUsername(recentItem.getHeader());
				checkFavorite(item);
			} else {
				favoriteButton.setVisibility(View.GONE);
			}
		} else {
			finish();
		}
	}
	

	/**
	 * Only the back view is handled; any other id falls through and does nothing.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		}
	}

	private void loadAds() {
		VBlockerUtils.loadBannerAd(CallDetailsActivity.this, (RelativeLayout) findViewById(R.id.bottom_ads_view), AdsProvider.getBanner1Id(context));
	}

	private void setupClickListeners() {
		findViewById(R.id.add_to_favorite_imageview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For example, isFavorite true gives pendingFavorite false, and the task
						// then removes the favorite.
						if (isFavorite) {
							pendingFavorite = false;
						} else {
							pendingFavorite = true;
						}
						/**
						 * Creating item.
						 */
						AccountSettings item = new AccountSettings();
						item.setPassword(recentItem.getPlaceholder());
						item.setUsername(recentItem.getHeader());

						toggleFavorite(item);
					}
				});
		findViewById(R.id.add_to_contact_imageview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String mobileNumber = recentItem.getHeader();
						String displayName = recentItem.getPlaceholder();
						// This handler and the next two ignore an empty number, so no contact, SMS
						// or call is started without one.
						if (!TextUtils.isEmpty(mobileNumber)) {
							VBlockerUtils.insertContact(context, mobileNumber,
									displayName);
						}
					}
				});
		findViewById(R.id.message_imageview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String mobileNumber = recentItem.getHeader();
						if (!TextUtils.isEmpty(mobileNumber)) {
							VBlockerUtils.replySms(context, mobileNumber);
						}
					}
				});
		findViewById(R.id.call_imageview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String mobileNumber = recentItem.getHeader();
						if (!TextUtils.isEmpty(mobileNumber)) {
							// With a ready SIM the user picks a SIM through a dialog; otherwise
							// makeCall is invoked directly with the number.
							if(VBlockerUtils.isSimCardReady(context)){
								VBlockerUtils.showSimPickerDialog(CallDetailsActivity.this, mobileNumber);
							}else{
								VBlockerUtils.makeCall(context, mobileNumber);
							}
						}
					}
				});
	}

	private void bindViews() {
		noResultsView = (TextView) findViewById(R.id.no_found_textview);
		favoriteButton = (ImageView) findViewById(R.id.add_to_favorite_imageview);
		callListView = (ListView) findViewById(R.id.list_view);
		titleView = (TextView) findViewById(R.id.title);

		String displayName = recentItem.getPlaceholder();
		// The title prefers the display name unless it equals the app's unknown label, then falls
		// back to the number; if both are empty the title keeps its layout text.
		if(!TextUtils.isEmpty(displayName) && !displayName.equalsIgnoreCase(BlockerApplication.getUnknownString())){
			titleView.setText(displayName);
		}else{
			if(!TextUtils.isEmpty(recentItem.getHeader())){
				titleView.setText(recentItem.getHeader());
			}
		}
	}

	private void setupHeader() {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.user_info_header_layout, null);
		contactPhoto = (RoundedImageView) view.findViewById(R.id.contact_details_photo);
		contactName = (TextView) view.findViewById(R.id.contact_name);
		contactNumber = (TextView) view.findViewById(R.id.contact_number);
		// Added before showCallLogs sets the adapter; older Android ListView versions reject
		// headers added after setAdapter.
		callListView.addHeaderView(view);
		loadContactPhoto();
	}

	private void loadContactPhoto() {
		new Thread() {
			@Override
			public void run() {
				// The spawned thread only posts this runnable, so the getContactPhoto lookup
				// itself runs on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							try {
								String mobileNumber = recentItem.getHeader();
								String displayName = recentItem.getPlaceholder();
								// With an empty number the header's name, number and photo views
								// stay as inflated.
								if(!TextUtils.isEmpty(mobileNumber)){
									contactNumber.setText(mobileNumber);
									contactName.setText(displayName);
									Bitmap photo = VBlockerUtils.getContactPhoto(context, mobileNumber);
									if (photo != null) {
										contactPhoto.setImageBitmap(photo);
									} else {
										contactPhoto.setImageResource(R.drawable.ic_default_avtar);
									}
								}
							} catch (Exception e) {
								// Any failure during the lookup falls back to the default avatar.
								contactPhoto.setImageResource(R.drawable.ic_default_avtar);
							}
						}
					}
				});
			}
		}.start();
	}

	private void applyTheme() {
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarLayout == null) {
			titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarLayout.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, Color.WHITE));
		rootLayout.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, Color.WHITE));
	}

	/**
	 * Start loading call logs.
	 */
	private void startLoadingCallLogs() {
		// Calls cancel2 on an earlier load and drops it before starting a new one, so at most one
		// load task is referenced.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadCallLogsTask();
		loadTask.execute2();
	}

	/**
	 * Show call logs.
	 */
	private void showCallLogs() {
		// Null and empty lists both hide the whole list, header included, and show the no-results
		// text instead.
		if (callLogs != null && callLogs.size() > 0) {
			// The adapter is created once and reused; later calls only replace its items.
			if (adapter == null) {
				adapter = new CallLogAdapter(context);
			}
			callListView.setVisibility(View.VISIBLE);
			noResultsView.setVisibility(View.GONE);
			adapter.setItems(callLogs);
			callListView.setAdapter(adapter);
		} else {
			callListView.setVisibility(View.GONE);
			noResultsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refresh call logs.
	 */
	private void refreshCallLogs() {
		new Thread() {
			@Override
			public void run() {
				// The thread only posts showCallLogs to the UI thread, where views may be touched;
				// the context check skips it after onDestroy.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							showCallLogs();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Load call logs task.
	 */
	public class LoadCallLogsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			/** show progress dialog. */
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				String phoneNumber = recentItem.getHeader();
				if (!TextUtils.isEmpty(phoneNumber)) {
					// With an empty number callLogs is not assigned, and the task still reports
					// success.
					callLogs = queryCallLogs(phoneNumber);
				}
			} catch (Exception e) {
				/** error occurred. */
				return false;
			}
			/** success. */
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// onDestroy nulls context, so this guard stops the dialog dismissal and list refresh
			// once the screen is gone.
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				refreshCallLogs();
			}
		}
	}

	/**
	 * Return the call logs for given number.
	 * 
	 * @param phoneNumber
	 * @return the call logs.
	 */
	private ArrayList<CallRecord> queryCallLogs(String phoneNumber) {
		ArrayList<CallRecord> recentItems = new ArrayList<CallRecord>();
		try {
			// The break comes after the row is added, so indexes 0 through 100 are kept: a log
			// with 150 matching rows yields 101 records.
			int maxLimit = 100;
			// The match is on the exact stored number text, so rows where the same number is
			// written differently, for example with a country prefix, are not returned.
			String where = CallLog.Calls.NUMBER + " = ?";
			Cursor query = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, null, where,
					new String[] { phoneNumber },
					CallLog.Calls.DEFAULT_SORT_ORDER);
			if (query != null && query.getCount() > 0) {
				query.moveToFirst();
				int noOfRows = query.getCount();
				String number;
				long timstamp;
				long duration;
				int direction;
				String durationText;
				String countryNameIso;
				String location;
				String numberLabel;
				for (int i = 0; i < noOfRows; i++) {
					try {
						CallRecord recentItem = new CallRecord();
						number = query.getString(query
								.getColumnIndex(CallLog.Calls.NUMBER));
						timstamp = query.getLong(query
								.getColumnIndex(CallLog.Calls.DATE));
						duration = query.getLong(query
								.getColumnIndex(CallLog.Calls.DURATION));
						direction = query.getInt(query
								.getColumnIndex(CallLog.Calls.TYPE));
						// CallLog durations are in seconds; multiplying by 1000 passes
						// milliseconds, so 65 s becomes 65000 before formatting.
						durationText = DateFormatUtil.formatDuration(duration*1000);

						countryNameIso = query.getString(query.getColumnIndex("countryiso"));
						location = query.getString(query.getColumnIndex("geocoded_location"));
						numberLabel = query.getString(query.getColumnIndex("numberlabel"));

						// Values go by argument, not by setter name: setPhoneNumber gets the
						// looked-up contact name, setContactName the raw number, setId the full
						// date, setLocation the time and setCallType the duration text.
						recentItem.setPhoneNumber(VBlockerUtils.getContactName(context, number));
						recentItem.setId(DateFormatUtil.formatFullDate(timstamp));
						recentItem.setContactName(number);
						recentItem.setTimestamp(timstamp);
						recentItem.setLocation(DateFormatUtil.formatTime(timstamp));
						recentItem.setDuration(duration);
						recentItem.setCallType(durationText);
						recentItem.setDirection(direction);
						// The country ISO, geocoded location and number label go to setCachedName,
						// setNote and setExtra, and the cache key holds the relative day label for
						// the call's timestamp.
						recentItem.setCachedName(countryNameIso);
						recentItem.setNote(location);
						recentItem.setExtra(numberLabel);
						recentItem.setCacheKey(DateFormatUtil.relativeDayLabel(context, timstamp));

						recentItems.add(recentItem);
						if (i == maxLimit) {
							break;
						}
						query.moveToNext();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (query != null && !query.isClosed()) {
				query.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is an empty list, not null, when the query finds nothing or fails.
		return recentItems;
	}

	/**
	 * Add contact to or remove it from favorite list.
	 * 
	 * @param item
	 */
	private void toggleFavorite(AccountSettings item) {
		// Same replace-and-restart pattern as startLoadingCallLogs, so at most one toggle task is
		// referenced.
		if (favoriteTask != null) {
			favoriteTask.cancel2(true);
			favoriteTask = null;
		}
		favoriteTask = new ToggleFavoriteTask(item);
		favoriteTask.execute2();
	}

	/**
	 * Check contact is favorite or not?
	 * 
	 * @param item
	 */
	private void checkFavorite(AccountSettings item) {
		if (checkFavoriteTask != null) {
			checkFavoriteTask.cancel2(true);
			checkFavoriteTask = null;
		}
		checkFavoriteTask = new CheckFavoriteTask(item);
		checkFavoriteTask.execute2();
	}

	/**
	 * Toggle favorite icon.
	 */
	private void updateFavoriteIcon() {
		// Shows the remove-star icon while the number is a favorite and the plain star otherwise.
		if (isFavorite) {
			favoriteButton.setImageResource(R.drawable.ic_menu_star_remove);
		} else {
			favoriteButton.setImageResource(R.drawable.ic_menu_star);
		}
	}

	/**
	 * Add to favorite task.
	 */
	public class ToggleFavoriteTask extends BackgroundTask<Void, Void, Boolean> {

		AccountSettings item;

		boolean succeeded = true;

		public ToggleFavoriteTask(AccountSettings item) {
			this.item = item;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// After the DAO call isFavorite is set to the target state; an exception leaves
				// isFavorite unchanged and makes the task return false.
				if (pendingFavorite) {
					succeeded = BlockerDao.addFavorite(context, item);
					isFavorite = true;
				} else {
					succeeded = BlockerDao.removeFavorite(context, item);
					isFavorite = false;
				}
			} catch (Exception e) {
				/** error occurred. */
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if(context != null){
				super.onPostExecute2(result);
				// The toast and icon update happen only on success, and the toast text follows
				// pendingFavorite.
				if (result) {
					if (pendingFavorite) {
						VBlockerUtils.showToast(context, getString(R.string.added_favorite));
					} else {
						VBlockerUtils.showToast(context, getString(R.string.remove_favorite));
					}
					updateFavoriteIcon();
				}
			}
		}
	}

	/**
	 * To check contact favorite status...
	 */
	public class CheckFavoriteTask extends BackgroundTask<Void, Void, Boolean> {

		AccountSettings item;

		boolean succeeded = true;

		public CheckFavoriteTask(AccountSettings item) {
			this.item = item;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// On an exception isFavorite keeps its previous value and false is returned, but
				// onPostExecute2 redraws the icon whatever the result.
				isFavorite = BlockerDao.isFavoriteExist(context, item);
			} catch (Exception e) {
				/** error occurred. */
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if(context != null){
				super.onPostExecute2(result);
				updateFavoriteIcon();
			}
		}

	}

	@Override
	protected void onDestroy() {
		/** To prevent memory leak.Current activity and context will be null. */
		if (context != null) {
			/** Cancel favorite task. */
			if (favoriteTask != null) {
				favoriteTask.cancel2(true);
				favoriteTask = null;
			}
			/** Cancel check favorite task. */
			if (checkFavoriteTask != null) {
				checkFavoriteTask.cancel2(true);
				checkFavoriteTask = null;
			}
			/** Cancel load task. */
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			// Views, adapter and list are released, and nulling context makes the guards in all
			// three tasks skip UI work for any callback that still arrives.
			callListView = null;
			rootLayout = null;
			titleBarLayout = null;
			adapter = null;
			callLogs = null;
			context = null;
			// super.onDestroy runs only inside the guard, that is, only when context was still
			// set.
			super.onDestroy();
		}
	}
}
