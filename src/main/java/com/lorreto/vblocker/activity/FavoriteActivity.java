/*
 * Shows the user's favorite contacts in a grid and offers calling, blocking, whitelisting and
 * contact actions for each one. onCreate binds the grid, defers ads, theme and the add button to a
 * posted UI runnable, and starts FavoriteLoadTask, which fills the shared favorites list from
 * BlockerDao and then redraws the grid on the UI thread. A contact picked through the picker goes
 * through removeFavorite, whose task stores it with addFavorite and reloads the list. Deletes drop
 * the entry from the in-memory list first and then remove it from the database in the background.
 * onDestroy cancels the tasks and nulls context, which every posted runnable and task callback
 * checks before touching views.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.dialogplus.Holder;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.ActionGridAdapter;
import com.lorreto.vblocker.adapter.FavoriteGridAdapter;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.RoundedImageView;

import java.util.ArrayList;

public class FavoriteActivity extends Activity {

	/**
	 * Set in onCreate and nulled in onDestroy; the null checks on it throughout are how late
	 * callbacks tell that the activity is already destroyed.
	 */
	private Context context;
	private GridView gridView;
	private FavoriteGridAdapter favoriteAdapter;
	/**
	 * Assigned by FavoriteLoadTask on its background thread, then read and mutated on the UI
	 * thread by refreshList and the delete paths.
	 */
	private ArrayList<AccountSettings> favorites;
	private TextView noFavoritesTextView;
	private FavoriteLoadTask loadTask;
	private RemoveFavoriteTask removeTask;
	private DeleteFavoriteTask deleteTask;
	/**
	 * Only one confirmation dialog is tracked; showConfirmDialog dismisses any earlier one before
	 * building a new one.
	 */
	private Dialog confirmDialog;
	/**
	 * Null until the runnable posted by setupInBackground runs; showOptionsDialog passes it to
	 * DialogPlus as the content holder.
	 */
	private Holder dialogHolder;
	private RelativeLayout rootLayout, titleBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_layout);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_activity);
		context = this;

		TrackerManager.getInstance().trackScreen(context, "Favorite screen launched");
		// The result stays RESULT_CANCELED, because no path in this activity calls setResult again
		// before finishing.
		setResult(RESULT_CANCELED);
		bindViews();
		setupInBackground();
		loadFavorites();

	}

	private void setupInBackground() {
		// The thread does no work itself. runOnUiThread called from a non-UI thread posts the
		// runnable to the main queue, so this setup runs only after onCreate has returned.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null) {
							// The grid holder's column count comes from an integer resource.
							dialogHolder = new com.orhanobut.dialogplus.GridHolder(getResources().getInteger(R.integer.dialog_grid_count));

							loadAds();
							setupAddContactButton();
							applyTheme();
						}
					}

				});
			}
		}.start();
	}

	public void viewClickHandler(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.back_view:
			closeActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 5000 is the contact picker. The picked row's _ID is used to look up that
			// phone row and its number. If reading that phone row throws, the picked row's own data1 column
			// is used instead. Any other exception drops to the "name"/"number" columns below. A
			// null intent makes both paths throw, the second failure is swallowed, and nothing is
			// stored.
			if (requestCode == 5000) {
				try {
					String contactId = null;
					String phoneNumber = null;
					Uri result = data.getData();
					// The picked row's _ID becomes contactId, which the query below uses to find
					// that phone row.
					Cursor cursor = managedQuery(result, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
						cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = " + contactId, null, null);
						phones.moveToFirst();

						try {
							phoneNumber = phones.getString(phones.getColumnIndex("data1"));
						} catch (Exception e) {
							phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
						}
						String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						if (!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(phoneNumber)) {

							AccountSettings favorite = new AccountSettings();
							// Favorites keep the display name in the password field and the number
							// in the username field; the grid, the dialog and the delete paths all
							// read them back this way.
							favorite.setPassword(contactName);
							favorite.setUsername(phoneNumber);
							favorite.setSyncEnabled(true);
							removeFavorite(favorite);

						}

					}
				} catch (Exception e) {
					DebugLog.log("FAV onActivityResult->" + e.getMessage());
					try {
						// Fallback path: reads plain "name" and "number" columns from the picked
						// URI, which the branch for older devices in setupAddContactButton can
						// return.
						Uri contactData = data.getData();
						Cursor cursor = managedQuery(contactData, null, null, null, null);
						startManagingCursor(cursor);
						if (cursor.moveToFirst()) {
							String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
							String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
							if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {

								AccountSettings favorite = new AccountSettings();
								favorite.setPassword(name);
								favorite.setUsername(number);
								favorite.setSyncEnabled(true);
								removeFavorite(favorite);
							}

						}
					} catch (Exception e2) {
					}
				}
			} else if (requestCode == 6004) {
				// 6004 is the request code for ContactDetailsActivity, started from the options
				// dialog's info button; the grid reloads when that screen returns OK.
				loadFavorites();
			}
		} else {
			DebugLog.log("FAV RESULT_CANCEL->");
		}
	}

	/**
	 * Setup listener for add favorite button
	 */
	private void setupAddContactButton() {
		findViewById(R.id.add_to_favorite_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// On API 21 and up, the picker is opened on the contacts URI filtered to the
					// phone content type.
					if (Build.VERSION.SDK_INT >= 21) {
						Uri contactUri = Uri.parse("content://contacts");
						Intent intent = new Intent(Intent.ACTION_PICK, contactUri);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
						startActivityForResult(intent, 5000);
					} else if (!TextUtils.isEmpty(getDeviceName()) && getDeviceName().contains("Sony")) {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
						startActivityForResult(intent, 5000);
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.PhoneLookup.CONTENT_FILTER_URI);
						intent.setType("vnd.android.cursor.dir/phone");
						startActivityForResult(intent, 5000);
					}

				} catch (Exception e) {
					// A failure to launch a picker is only logged, so the button does nothing
					// visible.
					DebugLog.log("FAV onContact Pick->" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Builds "Manufacturer Model" from Build. For manufacturer "acme" and model "X1" it returns
	 * "Acme X1". A model already starting with the manufacturer, as in "acme X1", is used alone
	 * and gives "Acme X1". The prefix check is case-sensitive. Any exception leaves the result as
	 * the value held at that point, starting from "".
	 */
	public String getDeviceName() {
		String deviceName = "";

		try {
			deviceName = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(deviceName)) {
				deviceName = capitalizeFirst(model);
			} else {
				deviceName = capitalizeFirst(deviceName) + " " + model;
			}
		} catch (Exception e) {

		}
		return deviceName;
	}

	/**
	 * Returns "" for null or empty input. Otherwise only the first character is uppercased, so
	 * "abc" gives "Abc" and "Abc" comes back unchanged.
	 */
	private String capitalizeFirst(String pString) {

		if (pString == null || pString.length() == 0) {
			return "";
		}

		char first = pString.charAt(0);
		if (Character.isUpperCase(first)) {
			return pString;
		} else {
			return Character.toUpperCase(first) + pString.substring(1);
		}

	}

	private void bindViews() {
		gridView = (GridView) findViewById(R.id.grid_view);
		noFavoritesTextView = (TextView) findViewById(R.id.favorite_post_no_found_textview);
		// The grid has no adapter until refreshList sets favoriteAdapter, so an item click can
		// only arrive once that adapter exists.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				AccountSettings item = favoriteAdapter.getItemAt(position);

				if (item != null) {
					String number = item.getUsername();
					if (!TextUtils.isEmpty(number)) {
						// With a SIM ready, the user picks the SIM through a dialog; otherwise the
						// call is placed directly.
						if (VBlockerUtils.isSimCardReady(context)) {
							VBlockerUtils.showSimPickerDialog(FavoriteActivity.this, number);
						} else {
							VBlockerUtils.makeCall(context, number);
						}
					}

				}
			}
		});
	}

	private void loadAds() {
		RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);

		VBlockerUtils.loadBannerAd(context, adsLayout, "YOUR_AD_UNIT_ID");
	}

	private void applyTheme() {
		// Both layouts are looked up lazily and kept in fields that onDestroy clears.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarLayout == null) {
			titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		titleBarLayout.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootLayout.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
	}

	private void deleteFavorite(AccountSettings favorite) {
		// No earlier delete is cancelled here. Each call replaces deleteTask, so onDestroy can
		// cancel only the most recent one.
		deleteTask = new DeleteFavoriteTask(favorite);
		deleteTask.execute2();
	}

	/**
	 * Stores the entry through addFavorite and reloads the grid when that finishes. Any pending
	 * add is cancelled first, since only one is tracked.
	 */
	private void removeFavorite(AccountSettings favorite) {
		if (removeTask != null) {
			removeTask.cancel2(true);
			removeTask = null;
		}
		removeTask = new RemoveFavoriteTask(favorite);
		removeTask.execute2();
	}

	private void loadFavorites() {
		// Asks any running load to cancel through cancel2 before starting a new one, so loadTask
		// always refers to the newest load.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new FavoriteLoadTask();
		loadTask.execute2();
	}

	private void refreshList() {
		// A null or empty list hides the grid and shows the no-favorites text instead.
		if (favorites != null && favorites.size() > 0) {
			// The adapter and its listener are created once and reused. Later refreshes only swap
			// in the items and re-attach the adapter to the grid.
			if (favoriteAdapter == null) {
				favoriteAdapter = new FavoriteGridAdapter(context);
				favoriteAdapter.setListener(new FavoriteGridAdapter.FavoriteActionListener() {

					@Override
					public void onMoreClick(AccountSettings favorite) {
						ActionGridAdapter actionGridAdapter = new ActionGridAdapter(FavoriteActivity.this, favorite);
						// The 17 is passed to showOptionsDialog as columnCount, which that method
						// hands to setGravity.
						showOptionsDialog(dialogHolder, 17, actionGridAdapter, favorite);
					}

					@Override
					public void onFavoriteClick(AccountSettings favorite) {
						// The entry is removed from the in-memory list and the grid is redrawn
						// before the database delete starts, so the grid changes without waiting
						// on the background task.
						if (favorites != null && favorites.size() > 0) {
							favorites.remove(favorite);
							refreshList();
							deleteFavorite(favorite);
						} else {
							gridView.setVisibility(View.GONE);
							noFavoritesTextView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			gridView.setVisibility(View.VISIBLE);
			noFavoritesTextView.setVisibility(View.GONE);
			favoriteAdapter.setItems(favorites);
			gridView.setAdapter(favoriteAdapter);
		} else {
			gridView.setVisibility(View.GONE);
			noFavoritesTextView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshListAsync() {
		// Uses the same posting pattern as setupInBackground, so the redraw always runs on the UI
		// thread, even when called from a task callback.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null) {
							refreshList();
						}
					}

				});
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// The back key and the back_view click both end up in closeActivity.
		closeActivity();
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * Class that takes care of fetching Favorites from database in background
	 * 
	 */
	public class FavoriteLoadTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			// A progress dialog stays up until onPostExecute2 dismisses it.
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				favorites = BlockerDao.getFavorites(context);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// The progress dialog is dismissed and the grid redrawn whether the load succeeded or
			// not. A failed first load therefore shows the no-favorites text.
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				refreshListAsync();
			}
		}
	}

	/**
	 * Class that takes care of adding a Favorite to the database in background
	 * 
	 */
	public class RemoveFavoriteTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Starts true and is overwritten by addFavorite's result, or set to false if addFavorite
		 * throws.
		 */
		boolean succeeded = true;
		AccountSettings favorite;

		public RemoveFavoriteTask(AccountSettings favorite) {
			this.favorite = favorite;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				succeeded = BlockerDao.addFavorite(context, favorite);

			} catch (Exception e) {
				succeeded = false;
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				// Reloads after every add, whether or not addFavorite succeeded.
				loadFavorites();
			}
		}
	}

	/**
	 * Class that takes care of deleting Favorites from database in background
	 * 
	 */
	public class DeleteFavoriteTask extends BackgroundTask<Void, Void, Boolean> {
		AccountSettings favorite;

		public DeleteFavoriteTask(AccountSettings favorite) {
			this.favorite = favorite;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Only the database row is removed here. Callers that need the grid to change
				// remove the entry from favorites themselves.
				BlockerDao.removeFavorite(context, favorite);
				return true;
			} catch (Exception e) {
				return false;
			}

		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// The Boolean result is not used after the task completes.
			if (context != null) {
				super.onPostExecute2(result);
			}
		}
	}

	/**
	 * Shows the action dialog for a favorite contact
	 */
	private void showOptionsDialog(Holder dialogHolder, int columnCount, BaseAdapter adapter, final AccountSettings item) {

		// The dialog is built and configured in one chain. The header shows the contact, the
		// footer holds the close button, and the adapter supplies the grid of actions.
		final com.orhanobut.dialogplus.DialogPlus dialog = com.orhanobut.dialogplus.DialogPlus.newDialog(context).setContentHolder(dialogHolder).setHeader(R.layout.dialog_favorite_header_layout).setFooter(R.layout.dialog_footer_layout).setCancelable(true).setGravity(columnCount).setAdapter(adapter).setOnClickListener(new com.orhanobut.dialogplus.OnClickListener() {
			@Override
			public void onClick(final com.orhanobut.dialogplus.DialogPlus dialog, View view) {
				// Only the footer's close button is handled; clicks on any other header or footer
				// view are ignored.
				switch (view.getId()) {
				case R.id.footer_close_button:
					dialog.dismiss();
					break;
				}

			}
		}).setOnItemClickListener(new com.orhanobut.dialogplus.OnItemClickListener() {
			@Override
			public void onItemClick(final com.orhanobut.dialogplus.DialogPlus dialog, Object viewType, View view, int position) {

				// The tapped grid position selects the action. Positions with no case still reach
				// the dismiss below.
				switch (position) {
				case 0:
					toggleBlacklist(item);
					break;
				case 1:
					toggleWhitelist(item);
					break;
				case 2:
					if (item != null) {
						String number = item.getUsername();
						String name = item.getPassword();
						SpamItem spamItem = new SpamItem();
						// The SpamItem receives only the fields that are non-empty, and
						// ReportSpamActivity gets it as the "spam_item" extra.
						if (!TextUtils.isEmpty(number)) {
							spamItem.setSpamNumber(number);
						}
						if (!TextUtils.isEmpty(name)) {
							spamItem.setSpamTitle(name);
						}
						Intent intent = new Intent(context, ReportSpamActivity.class);
						intent.putExtra("spam_item", spamItem);
						context.startActivity(intent);
					}

					break;

				case 3:
					if (item != null) {
						String number = item.getUsername();
						if (!TextUtils.isEmpty(number)) {

							if (VBlockerUtils.isSimCardReady(context)) {
								VBlockerUtils.showSimPickerDialog(FavoriteActivity.this, number);
							} else {
								VBlockerUtils.makeCall(context, number);
							}
						}

					}
					break;
				case 4:
					if (item != null) {
						String number = item.getUsername();
						if (!TextUtils.isEmpty(number)) {
							VBlockerUtils.replySms(context, number);
						}

					}
					break;
				case 5:
					if (item != null) {
						String number = item.getUsername();
						String name = item.getPassword();
						if (!TextUtils.isEmpty(number)) {
							
							VBlockerUtils.insertContact(context, number, name);
						}

					}
					break;
				case 6:
					if (item != null) {
						String number = item.getUsername();
						String name = item.getPassword();
						if (!TextUtils.isEmpty(number)) {
							VBlockerUtils.addContact(context, name, number);
						}

					}
					break;
				case 7:
					if (item != null) {
						String number = item.getUsername();
						if (!TextUtils.isEmpty(number)) {
							VBlockerUtils.copyToClipboard(context, number);
						}
					}
					break;
				case 8:
					if (item != null) {
						// Like onFavoriteClick, this removes the entry from the in-memory list and
						// redraws before the database delete runs.
						if (!TextUtils.isEmpty(item.getUsername()) && favorites != null && favorites.size() > 0) {

							favorites.remove(item);
							refreshList();
							deleteFavorite(item);

						}
					}
					break;
				case 9:
					if (item != null) {
						String number = item.getUsername();
						if (!TextUtils.isEmpty(number)) {
							VBlockerUtils.openDialer(context, number);
						}
					}
					break;

				case 10:
					if (item != null) {
						String number = item.getUsername();
						String name = item.getPassword();
						String title = getString(R.string.delete_contact_msg);
						// The delete_contact_msg string is formatted with the contact name to
						// build the confirmation text.
						title = String.format(title, name);
						if (!TextUtils.isEmpty(number)) {
							if (!TextUtils.isEmpty(number)) {
								showConfirmDialog(getString(R.string.confirmation), title, getString(R.string.yes), getString(R.string.no), false, name, number);
							}
						}
					}
					break;

				case 11:
					if (item != null) {
						String number = item.getUsername();
						String name = item.getPassword();
						if (!TextUtils.isEmpty(number)) {
							if (!TextUtils.isEmpty(number)) {
								VBlockerUtils.shareText(context, number,name);
							}
						}
					}
					break;
				}
				// Runs for every position, so the dialog closes after any action.
				dialog.dismiss();
			}
		}).setOnDismissListener(new com.orhanobut.dialogplus.OnDismissListener() {
			@Override
			public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialog) {
				dialog.dismiss();
			}
		}).setExpanded(false).setContentHeight(-2).setOverlayBackgroundResource(R.color.dialogplus_black_overlay).setContentBackgroundResource(R.drawable.dialer_popup_background).create();

		if (item != null) {
			final String number = item.getUsername();
			final String name = item.getPassword();
			ImageView infoImageView = (ImageView) dialog.getHeaderView().findViewById(R.id.info_button_imageview);
			TextView infoTextView = (TextView) dialog.getHeaderView().findViewById(R.id.user_info_textview);
			RoundedImageView contactImageView = (RoundedImageView) dialog.getHeaderView().findViewById(R.id.contact_details_photo);

			// The header falls back to the number when the favorite has no name.
			if (!TextUtils.isEmpty(name)) {
				infoTextView.setText(name);
			} else {
				infoTextView.setText(number);
			}
			infoImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					IndexedContact contact = new IndexedContact();
					contact.setName(name);
					contact.setSortKey(number);
					Intent intent = new Intent(context, ContactDetailsActivity.class);
					intent.putExtra("contact_item", contact);
					// Started for a result so that returning with OK reloads the grid through
					// request code 6004.
					startActivityForResult(intent, 6004);
				}
			});
			try {
				// The avatar falls back when no photo is found or when the lookup throws. With an
				// empty number, the image keeps whatever the header layout provides.
				if (!TextUtils.isEmpty(number)) {
					Bitmap photo = VBlockerUtils.getContactPhoto(context, number);
					if (photo != null) {
						contactImageView.setImageBitmap(photo);
					} else {
						contactImageView.setImageResource(R.drawable.empty_avatar_favorites);
					}
				}
			} catch (Exception e) {
				contactImageView.setImageResource(R.drawable.empty_avatar_favorites);
			}

		}
		dialog.show();
	}

	/**
	 * A rule with this label and pattern that isBlockItemExist finds counts as already
	 * blacklisted. The number is then removed from the blacklist by exact match, or by a LIKE
	 * match when the exact removal returns false. Otherwise a new rule is added, only for a
	 * non-empty number, labelled with the name or the unknown string.
	 */
	private void toggleBlacklist(AccountSettings favorite) {
		if (favorite != null) {
			final String number = favorite.getUsername();
			final String name = favorite.getPassword();
			// The thread only posts back to the UI thread, so the DAO calls below run on the main
			// thread.
			new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (context != null) {

								RuleItem blackItem = new RuleItem();
								blackItem.setLabel(name);
								blackItem.setPattern(number);
								if (BlockerDao.isBlockItemExist(context, blackItem)) {
									if (!BlockerDao.removeBlacklistItem(context, number)) {
										BlockerDao.removeBlacklistItemByNumberLike(context, number);
									}

									VBlockerUtils.showToast(context, getString(R.string.remove_black_success));

								} else {
									if (!TextUtils.isEmpty(number)) {
										blackItem = new RuleItem();
										// For a new rule, category holds the date string, target
										// holds the time in millis and description is "call". The
										// label falls back to the unknown string when the name is
										// empty.
										blackItem.setCategory(VBlockerUtils.getDateString());
										blackItem.setTarget(VBlockerUtils.getTimeWithMillis());
										if (!TextUtils.isEmpty(name)) {
											blackItem.setLabel(name);
										} else {
											blackItem.setLabel(BlockerApplication.getUnknownString());
										}
										blackItem.setPattern(number);
										blackItem.setDescription("call");
										VBlockerUtils.markEntrySelected(context, blackItem);
										BlockerDao.addBlockItem(context, blackItem);
										VBlockerUtils.showToast(context, getString(R.string.add_black_success));
									}

								}
								// The blocking manager is reinitialised and the broadcast sent on
								// every pass, even when an empty number meant nothing was added.
								BlockingManager.getInstance().initialize(context, 3);
								context.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
							}
						}
					});
				}
			}.start();
		}
	}

	private void toggleWhitelist(AccountSettings favorite) {
		if (favorite != null) {
			final String number = favorite.getUsername();
			final String name = favorite.getPassword();
			new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (context != null) {
								MessageItem msgItem = new MessageItem();
								msgItem.setSubject(name);
								msgItem.setBody(number);
								// A whitelist entry matches on name as subject and number as body.
								// When one is found it is removed, so this method toggles.
								if (BlockerDao.isWhitelistExist(context, msgItem)) {
									BlockerDao.removeWhitelistItem(context, msgItem);

									VBlockerUtils.showToast(context, getString(R.string.remove_whitelist_success));

								} else {
									if (!TextUtils.isEmpty(number)) {
										// A new entry stores the date, a millisecond timestamp as
										// thread id, address "call" and enabled "true", then is
										// added with false as addWhiteNumber's flag.
										msgItem = new MessageItem();
										msgItem.setDate(VBlockerUtils.getDateString());
										msgItem.setThreadId(VBlockerUtils.getTimeWithMillis());
										msgItem.setSubject(name);
										msgItem.setBody(number);
										msgItem.setAddress("call");
										msgItem.setEnabled("true");
										BlockerDao.addWhiteNumber(context, msgItem, false);
										VBlockerUtils.showToast(context, getString(R.string.add_whitelist_success));
									}

								}
								// As with the blacklist, the manager is reinitialised and
								// WHITELIST_UPDATED is broadcast after either branch.
								BlockingManager.getInstance().initialize(context, 2);
								context.sendBroadcast(new Intent("vblocker.intent.action.WHITELIST_UPDATED"));
							}
						}
					});
				}
			}.start();
		}
	}

	private void showConfirmDialog(String title, String content, String positive, String negative, boolean hideNegative, final String name, final String number) {

		LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View view = inflater.inflate(R.layout.delete_custom_dialog_view, null);

		RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.title_bar_view);
		view.findViewById(R.id.contents_view).setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button yesBtn = (Button) view.findViewById(R.id.ok_button);
		Button noBtn = (Button) view.findViewById(R.id.cancel_button);
		yesBtn.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		yesBtn.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));

		noBtn.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		noBtn.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));

		TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
		TextView contentTextView = (TextView) view.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) view.findViewById(R.id.number_layout);
		// The number row of the shared dialog layout is always hidden here.
		numberLayout.setVisibility(View.GONE);
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		confirmDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		confirmDialog.setContentView(view);
		confirmDialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		contentTextView.setText(content);
		// When hideNegative is true, only the positive button shows. The one call in this activity
		// passes false.
		if (hideNegative) {
			yesBtn.setText(positive);
			noBtn.setVisibility(View.GONE);
		} else {
			yesBtn.setText(positive);
			noBtn.setText(negative);
		}

		yesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// Yes first deletes the device contact by name and number, then the favorite row.
				// The entry is not removed from favorites here, so the grid keeps showing it until
				// the next load.
				VBlockerUtils.deleteContactByName(context, name, number);
				AccountSettings favorite = new AccountSettings();
				favorite.setPassword(name);
				favorite.setUsername(number);
				deleteFavorite(favorite);
			}
		});
		noBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();

			}
		});

		confirmDialog.show();

	}

	@Override
	protected void onDestroy() {
		// Teardown runs only while context is still set. Nulling context last is the signal that
		// makes pending runnables and task callbacks skip their UI work.
		if (context != null) {
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (removeTask != null) {
				removeTask.cancel2(true);
				removeTask = null;
			}
			if (deleteTask != null) {
				deleteTask.cancel2(true);
				deleteTask = null;
			}

			if (favoriteAdapter != null) {
				// The adapter is released and dropped before the views and the list are cleared.
				favoriteAdapter.release();
				favoriteAdapter = null;
			}

			noFavoritesTextView = null;
			gridView = null;
			rootLayout = null;
			titleBarLayout = null;
			favorites = null;

			context = null;
			super.onDestroy();
		}
	}

}
