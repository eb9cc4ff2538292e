/*
 * Shows blocked SMS entries in a pull-to-refresh list and lets the user reply, call, move a
 * message to the inbox, delete one entry, clear them all, or export them (premium only).
 * loadMessages starts LoadMessagesTask, which reads a snapshot from BlockerDao off the UI thread
 * into the shared messages field, sorts it and inserts ad placeholders. onPostExecute2 then hands
 * off through scheduleUiUpdate to showMessages, which binds the adapter. Deletes go through
 * showConfirmDialog when the confirmation preference is on, then deleteMessage and
 * DeleteMessageTask, whose success triggers another load. The handler runs UI-side work by code,
 * and clearingHistory is shared state that the delete task reads. onAttach must set activity
 * before onActivityCreated, since nearly every call passes it.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.ExportHistoryActivity;
import com.lorreto.vblocker.adapter.SmsSwipeAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.PullToRefreshListView;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * activity is set in onAttach and nulled in onDestroy, and most callbacks test it so that late
 * task results do nothing after teardown.
 */
public class MessageFragment extends Fragment {
	private Activity activity;
	private PullToRefreshListView listView;
	private LoadMessagesTask loadTask;
	private TextView noContentsView;
	/**
	 * Written by LoadMessagesTask on a background thread and read on the UI thread; after a load
	 * it holds the sorted messages plus any ad placeholder items.
	 */
	private ArrayList<ContactItem> messages;
	private Button clearHistoryButton;
	private SmsSwipeAdapter adapter;
	private Button exportButton;
	private View rootLayout;
	/**
	 * The item that handler code 3 marks as read; set by a row tap and by expanding a message.
	 */
	private ContactItem selectedMessage;
	/**
	 * Tells DeleteMessageTask whether to remove every message of the item's type or just that
	 * item: the clear button sets it true, a row's remove action sets it false, and the task
	 * resets it before deleting.
	 */
	private boolean clearingHistory;
	private DeleteMessageTask deleteTask;
	private Dialog confirmDialog;
	private View fragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nowhere to place the view, so the fragment shows no UI.
		if (container == null) {
			return null;
		}

		// attachToRoot is false because the fragment manager adds the returned view itself.
		fragmentView = inflater.inflate(R.layout.message_layout, container,
				false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerManager.getInstance().trackScreen(activity,
				"Home - SMS Tab launched");
		// The first load clears the quiet-reload flag; reload(), onActivityResult and a successful
		// delete set it instead.
		AppState.getInstance().setQuietReload(false);
		// initViews must run before loadMessages, because showMessages later uses the views it
		// looks up.
		initViews();
		loadMessages();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	private void initViews() {
		// Views are found through the activity rather than fragmentView, so they must already be
		// in the activity's hierarchy at this point.
		listView = (PullToRefreshListView) getActivity().findViewById(
				com.lorreto.vblocker.R.id.msg_list_view);
		clearHistoryButton = (Button) getActivity().findViewById(
				com.lorreto.vblocker.R.id.message_clear_history_button);
		exportButton = (Button) getActivity().findViewById(
				R.id.message_export_button);
		setListeners();
		noContentsView = (TextView) getActivity().findViewById(
				R.id.message_fragment_no_contents_textview);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The first item only serves as a representative for removeMessagesByType; the
				// flag set next makes the delete task clear the whole type. The button is visible
				// only when showMessages found a non-empty list.
				final ContactItem message = messages.get(0);
				clearingHistory = true;
				// With confirmation on, deletion waits for OK in the dialog; otherwise it starts
				// at once.
				if (PreferenceStore.isConfirmDialog(activity)) {
					showConfirmDialog(getString(R.string.confirmation),
							getString(R.string.clear_hstory_sms),
							getString(R.string.ok), getString(R.string.cancel),
							false, message);
				} else {
					deleteMessage(message);
				}

			}
		});

		exportButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Export is open only to premium buyers; everyone else is sent to the premium
				// screen.
				if (PreferenceStore.isPremium1Purchased(activity)) {
					Intent intent = new Intent(activity,
							ExportHistoryActivity.class);
					intent.putExtra("export_type", "message");
					startActivity(intent);
				} else {
					VBlockerUtils.openPremium(activity);
				}
			}
		});
	}

	private void setListeners() {
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				// A pull posts code 1, so the handler marks all messages read and reloads.
				if (activity != null && handler != null) {
					handler.sendEmptyMessage(1);
				}
				// The refresh indicator closes after 10 ms, whether or not the reload has
				// finished.
				listView.postDelayed(new Runnable() {
					public void run() {
						listView.onRefreshComplete();
					}
				}, 10);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != -1) {
					selectedMessage = adapter.getMessage(position);
					if (selectedMessage != null
							&& selectedMessage.getReadState().equals(
									"unread")) {
						// The message is marked read one second after the tap, through handler
						// code 3.
						handler.sendEmptyMessageDelayed(3, 1000);
					}
					// The child index is position + 1 minus the first visible position; for
					// example, position 4 with first visible position 2 gives child 3. Closing it
					// collapses a row that was swiped open.
					SwipeLayout swipeLayout = (SwipeLayout) listView
							.getChildAt((position + 1)
									- listView.getFirstVisiblePosition());
					swipeLayout.close(true);
				}
			}
		});

	}

	// 1: reload the list, 2: refresh the adapter, 3: mark the selected message as read
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Dropping any queued copies of code 1 collapses repeated pulls into a single
				// reload.
				handler.removeMessages(1);
				// Marks every entry of type "message" as read before reloading; the cast requires
				// the host to be BlacklistActivity.
				BlockerDao.markMessagesReadByType(activity, "message");
				((BlacklistActivity) activity).refreshCallCount();
				loadMessages();
				break;

			case 2:
				handler.removeMessages(2);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;

			case 3:
				// The in-memory item is updated first so the row redraws at once; the database
				// write and the count refresh follow.
				if (selectedMessage != null) {
					selectedMessage.setReadState("read");
					refreshAdapter();
					BlockerDao.markMessageRead(activity,
							selectedMessage, "message");
					((BlacklistActivity) activity).refreshMessageCount();
				}
				break;

			default:
				break;
			}
		}
	};

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Attached to the adapter when showMessages first creates it.
	 */
	SmsSwipeAdapter.SmsActionListener adapterListener = new SmsSwipeAdapter.SmsActionListener() {

		public void onSmsClicked(int position, ContactItem message) {
			// The row is looked up again by position in the adapter; the passed message is not
			// used.
			ContactItem item = adapter.getMessage(position);
			// Rows with no number, or the "Empty-number" placeholder, are ignored.
			if (!TextUtils.isEmpty(item.getPhone())
					&& !item.getPhone().equalsIgnoreCase("Empty-number")) {
				VBlockerUtils.replySms(activity, item.getPhone());
			}
		}

		public void onRemoveClicked(int position, ContactItem message) {
			final ContactItem item = adapter.getMessage(position);
			clearingHistory = false;
			if (PreferenceStore.isConfirmDialog(activity)) {
				showConfirmDialog(getString(R.string.confirmation),
						getString(R.string.delete_message),
						getString(R.string.ok), getString(R.string.cancel),
						false, item);
			} else {
				deleteMessage(item);
			}
		}

		public void onCallClicked(int position, ContactItem message) {
			ContactItem item = adapter.getMessage(position);
			if (!TextUtils.isEmpty(item.getPhone())
					&& !item.getPhone().equalsIgnoreCase("Empty-number")) {
				String number = item.getPhone();
				if (!TextUtils.isEmpty(number)) {
					// When the SIM is ready the user picks a SIM first; otherwise the call goes
					// out directly.
					if (VBlockerUtils.isSimCardReady(activity)) {
						VBlockerUtils.showSimPickerDialog(activity, number);
					} else {
						VBlockerUtils.makeCall(activity, number);
					}
				}
			}
		}

		public void onMoveToInboxClicked(int position, ContactItem message) {
			if (!TextUtils.isEmpty(message.getPhone())
					&& !message.getPhone().equalsIgnoreCase("Empty-number")) {
				// Writes the text to the system inbox, dated now; the blocked entry itself stays
				// in the list.
				VBlockerUtils.insertSmsToInbox(activity, message.getPhone(),
						message.getNote(), VBlockerUtils.getDateString());
				VBlockerUtils.showToast(activity,
						getString(R.string.sms_move_inbox));
			}
		}

		public void onShowMessageClicked(ContactItem message,
				TextView messageTextView) {
			// isStarred serves as the expanded flag. Collapsing only hides the text, while
			// expanding also selects the item and schedules mark-read if it is unread.
			if (message.isStarred()) {
				message.setStarred(false);
				messageTextView.setVisibility(View.GONE);
			} else {
				selectedMessage = message;
				message.setStarred(true);
				messageTextView.setVisibility(View.VISIBLE);

				if (message.getReadState().equals("unread")) {
					handler.sendEmptyMessageDelayed(3, 1000);
				}
			}
		}
	};

	boolean pendingReload = false;

	public void reload() {
		// Enables the quiet-reload flag before reloading, unlike the first load, which clears it.
		AppState.getInstance().setQuietReload(true);
		loadMessages();
	}

	@Override
	public void onResume() {
		super.onResume();
		applyTheme();
	}

	private void applyTheme() {
		// The root view is found once and then cached for later resumes.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().findViewById(
					R.id.rootview);
		}
		// Theme colours and drawables are applied again on every resume, so a theme change shows
		// when the user returns.
		rootLayout
				.setBackgroundColor(ThemeManager.getInstance()
						.getScreenBackgroundColor(activity, -1));
		clearHistoryButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		clearHistoryButton
				.setTextAppearance(
						activity,
						ThemeManager.getInstance().getButtonTextStyle(
								activity, -1));
		exportButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		exportButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// A successful result for request 101 triggers a quiet reload.
			case 101:
				AppState.getInstance().setQuietReload(true);
				loadMessages();
				break;

			default:
				break;
			}
		}
	}

	private void loadMessages() {
		// Any running load is cancelled before a new one starts, so repeated reloads don't pile up
		// tasks.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}

		loadTask = new LoadMessagesTask();
		loadTask.execute2();
	}

	public class LoadMessagesTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			if (activity != null) {
				VBlockerUtils.showProgressDialog(activity,
						getString(R.string.loading));
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				messages = BlockerDao.getMessagesByTypeSnapshot(activity,
						"message");
				if (messages != null && messages.size() > 0) {
					// Reversing before the stable Collections.sort means entries with equal
					// blocked dates keep the reverse of their stored order.
					Collections.reverse(messages);
					Collections.sort(messages, VBlockerUtils.BLOCKED_DATE_DESC_COMPARATOR);
					// Placeholders go in here, on the background thread, before the UI ever sees
					// the list.
					addAdPlaceholders();
				}
			} catch (Exception e) {
				e.printStackTrace();

				// The result is not checked in onPostExecute2, so a failed load still shows
				// whatever messages holds.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Skipped after onDestroy, which nulls activity.
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				scheduleUiUpdate();
			}

		}

	}

	// Inserts empty items at fixed intervals as slots for ads
	private void addAdPlaceholders() {
		// Each placeholder is followed by the interval's number of real items. With interval N,
		// inserts go at N, 2N+1, 3N+2 and so on, the +1 covering the item just added. An insert at
		// or past the list's end is skipped, so short lists get fewer slots.
		if (VBlockerUtils.shouldShowBannerAd(activity) && messages != null
				&& messages.size() > 0) {
			int lastAddedPosition = 0;
			for (int i = 0; i < IntConstants.MESSAGE_AD_COUNT; i++) {
				ContactItem contactItem = new ContactItem();
				contactItem.setCount(1);
				lastAddedPosition += i == 0 ? 0 : 1;
				lastAddedPosition += IntConstants.MESSAGE_AD_INTERVAL;

				if (lastAddedPosition < messages.size()) {
					messages.add(lastAddedPosition, contactItem);
				}
			}
		}
	}

	private void scheduleUiUpdate() {
		// The new thread only posts showMessages to the UI thread, so the list is drawn on a later
		// pass of the UI loop; any exception from showMessages is swallowed.
		new Thread() {
			public void run() {
				if (activity != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (activity != null) {
								try {
									showMessages();
								} catch (Exception e) {
								}
							}
						}
					});
				}
			};
		}.start();
	}

	private void showMessages() {
		if (messages != null && messages.size() > 0) {

			// The adapter is created once and reused; later loads replace its data with
			// setMessages.
			if (adapter == null) {
				adapter = new SmsSwipeAdapter(activity);
				adapter.setActionListener(adapterListener);
				listView.setAdapter(adapter);
			}

			noContentsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			adapter.setMessages(messages);
			clearHistoryButton.setVisibility(View.VISIBLE);
			exportButton.setVisibility(View.VISIBLE);

			// Code 2 makes the handler notify the adapter of the new data.
			handler.sendEmptyMessage(2);
		} else {
			// A null or empty list shows the no-contents text and hides the list and both buttons.
			noContentsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			clearHistoryButton.setVisibility(View.GONE);
			exportButton.setVisibility(View.GONE);
		}
	}

	private void showConfirmDialog(String title, String message,
			String okButtonTitle, String cancelButtonTitle,
			boolean isDeleteConfirmation, final ContactItem item) {
		LayoutInflater li = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the dialog becomes the view's container through
		// setContentView.
		View dView = li.inflate(
				R.layout.delete_custom_dialog_view, null);

		RelativeLayout titleBar = (RelativeLayout) dView
				.findViewById(R.id.title_bar_view);
		View contentsLayout = dView.findViewById(R.id.contents_view);
		contentsLayout.setBackgroundDrawable(ThemeManager.getInstance()
				.getActionBarDrawable(activity, -1));
		Button okButton = (Button) dView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dView.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		TextView titleView = (TextView) dView
				.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) dView
				.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) dView
				.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);
		// Any earlier dialog is dismissed, so only one is ever open.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		confirmDialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar);

		confirmDialog.setContentView(dView);

		confirmDialog.setCanceledOnTouchOutside(false);

		titleView.setText(title);
		messageTextView.setText(message);

		// A true flag hides Cancel for an OK-only dialog; both callers in this class pass false.
		if (isDeleteConfirmation) {
			okButton.setText(okButtonTitle);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okButtonTitle);
			cancelButton.setText(cancelButtonTitle);
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// OK deletes the item captured when the dialog was built.
				confirmDialog.dismiss();
				deleteMessage(item);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	private void deleteMessage(ContactItem message) {
		// A new delete cancels any earlier delete task first.
		if (deleteTask != null) {
			deleteTask.cancel2(true);
			deleteTask = null;
		}

		deleteTask = new DeleteMessageTask(message);
		deleteTask.execute2();
	}

	public class DeleteMessageTask extends BackgroundTask<Void, Void, Boolean> {

		private ContactItem message;

		public DeleteMessageTask(ContactItem message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			if (activity != null) {
				// The event is tracked for single-message deletes as well as full clears.
				TrackerManager.getInstance().trackScreen(activity,
						"SMS History cleared");
				VBlockerUtils.showProgressDialog(activity,
						getString(R.string.loading));
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				if (clearingHistory) {
					// The flag is cleared before the delete, so the next delete is a single one
					// unless the clear button sets it again.
					clearingHistory = false;
					BlockerDao.removeMessagesByType(activity, message);
				} else {
					BlockerDao.removeMessage(activity, message);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				// The list reloads only when the delete succeeded; after a failure it stays as it
				// was.
				if (result) {
					AppState.getInstance().setQuietReload(true);
					loadMessages();
				}
			}

		}

	}

	@Override
	public void onDestroy() {
		// Cancels both tasks and every pending handler code so none of them runs against released
		// views, then drops the references.
		if (activity != null) {
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}

			if (deleteTask != null) {
				deleteTask.cancel2(true);
				deleteTask = null;
			}

			if (handler != null) {
				handler.removeMessages(1);
				handler.removeMessages(2);
				handler.removeMessages(3);
				// onRefresh tests handler for null, so a pull after this point posts nothing.
				handler = null;
			}

			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			selectedMessage = null;
			exportButton = null;
			listView = null;
			loadTask = null;
			messages = null;
			adapter = null;
			clearHistoryButton = null;
			noContentsView = null;
			activity = null;
			super.onDestroy();
		}
	}
}
