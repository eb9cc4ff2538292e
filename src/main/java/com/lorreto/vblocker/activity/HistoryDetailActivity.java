/*
 * Shows the blocked-message history for one block rule, or the whitelist entries for one number.
 * From that screen the user can delete one record or all of them, call or text the number, or
 * report it as spam. onCreate picks the mode from whichever Intent extra is present, sets the
 * first taskType and starts a LoadTask. Every later action also sets taskType and starts a
 * LoadTask, either directly or through a confirmation dialog. The task reads or deletes through
 * BlockerDao into messageList or whitelistItems, and its post step routes to updateHistoryView or
 * updateWhitelistView. The context field doubles as a destroyed flag that the asynchronous
 * callbacks check before touching views.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.HistoryDetailAdapter;
import com.lorreto.vblocker.adapter.HistoryDetailAdapter2;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryDetailActivity extends Activity {

	/**
	 * Values of taskType, which is shared state: it picks the branch LoadTask runs and the toast
	 * the update methods show. It must therefore be set before startLoadTask is called.
	 */
	private static final int TASK_TYPE_FETCH = 1;
	private static final int TASK_TYPE_DELETE = 2;
	private static final int TASK_TYPE_DELETE_ALL = 3;
	private static final int TASK_TYPE_FETCH_WHITELIST = 4;
	private static final int TASK_TYPE_DELETE_WHITELIST = 5;
	private static final int TASK_TYPE_DELETE_ALL_WHITELIST = 6;

	/**
	 * Extra keys read in onCreate. A RuleItem under PARAM_BLOCK_ITEM selects history mode;
	 * otherwise whitelist mode uses the MessageItem under PARAM_FOR_WHITELIST.
	 */
	private static final String PARAM_BLOCK_ITEM = "block_item";
	private static final String PARAM_FOR_WHITELIST = "for_whitelist";
	/**
	 * Broadcast on every whitelist view refresh, the initial fetch included, not only after
	 * deletes.
	 */
	private static final String INTENT_WHITELIST_UPDATE = "vblocker.intent.action.WHITELIST_COUNT_UPDATE";
	/**
	 * Descriptions of rules matched by label rather than by phone number. For these rules the
	 * header hides the number, call and SMS controls, and tapping a row opens message details.
	 */
	private static final String RULE_TYPE_SERIES = "series";
	private static final String RULE_TYPE_WORD = "word";

	private Context context;
	private RelativeLayout titleBar;
	private RelativeLayout rootView;
	private EditText inputEditText;
	private TextView nameTextView;
	private TextView numberTextView;
	private ListView listView;
	private TextView noFoundTextView;
	private View buttonLayout;
	private Dialog dialog;
	/**
	 * Rows from the last history fetch or delete, reversed after loading. Element 0 supplies the
	 * phone number used for call, SMS, spam report and delete-all by number.
	 */
	private ArrayList<ContactItem> messageList;
	/**
	 * Whitelist counterpart of messageList. In element 0, getBody is used as the phone number and
	 * getSubject as the name.
	 */
	private ArrayList<MessageItem> whitelistItems;
	private HistoryDetailAdapter2 historyAdapter;
	private HistoryDetailAdapter whitelistAdapter;
	private RuleItem blockItem;
	private MessageItem whitelistItem;
	/**
	 * At most one task is held; startLoadTask cancels the previous one before creating another.
	 */
	private LoadTask loadTask;
	private int taskType;
	private boolean isWhitelistMode;
	/**
	 * Row chosen for a single history delete; only the TASK_TYPE_DELETE branch of LoadTask reads
	 * it.
	 */
	private ContactItem selectedMessage;
	private MessageItem selectedWhitelistItem;
	/**
	 * Created lazily on the first SMS send and kept until onDestroy unregisters it, so repeated
	 * sends share one registration.
	 */
	private BroadcastReceiver smsSentReceiver;

	/**
	 * Whitelist row delete. It records the item and switches taskType, then either shows the
	 * confirmation dialog, whose OK button starts the task, or starts the task at once when
	 * confirmation is off.
	 */
	private HistoryDetailAdapter.HistoryItemClickListener whitelistDeleteListener = new HistoryDetailAdapter.HistoryItemClickListener() {

		@Override
		public void onItemClick(int position, MessageItem item) {

			selectedWhitelistItem = item;
			taskType = TASK_TYPE_DELETE_WHITELIST;
			if (PreferenceStore.isConfirmDialog(context)) {
				showConfirmDialog(getString(R.string.confirmation_dialog), getString(R.string.history_record_delete),
						getString(R.string.ok), getString(R.string.cancel), false);
			} else {
				startLoadTask();
			}
		}
	};

	/**
	 * History row delete. The flow matches the whitelist listener, but it also sets AppState's
	 * quiet reload flag before either path runs.
	 */
	private HistoryDetailAdapter2.HistoryActionListener historyDeleteListener = new HistoryDetailAdapter2.HistoryActionListener() {

		@Override
		public void onRemove(int position, ContactItem item) {

			selectedMessage = item;
			taskType = TASK_TYPE_DELETE;

			AppState.getInstance().setQuietReload(true);
			if (PreferenceStore.isConfirmDialog(context)) {
				showConfirmDialog(getString(R.string.confirmation_dialog), getString(R.string.history_record_delete),
						getString(R.string.ok), getString(R.string.cancel), false);
			} else {
				startLoadTask();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_details_layout);
		context = this;

		if (null != getIntent()) {

			taskType = TASK_TYPE_FETCH;
			blockItem = (RuleItem) getIntent().getSerializableExtra(PARAM_BLOCK_ITEM);
			whitelistItem = (MessageItem) getIntent().getSerializableExtra(PARAM_FOR_WHITELIST);

			// The mode must be settled before initViews, which branches on isWhitelistMode and
			// reads the matching item.
			if (null != blockItem) {

				isWhitelistMode = false;
				taskType = TASK_TYPE_FETCH;
			} else {

				isWhitelistMode = true;
				taskType = TASK_TYPE_FETCH_WHITELIST;
			}

			// initViews must run before applyTheme, because applyTheme colors buttonLayout, which
			// initViews looks up.
			initViews();
			applyTheme();
			startLoadTask();
		} else {
			finish();
		}
	}

	/**
	 * Handles clicks for the screen's action views, dispatched by the clicked view's id. Each
	 * branch reads the list of the current mode.
	 */
	public void viewClickHandler(View view) {

		// The spam report takes the number and name from element 0 of the current list, so it
		// needs a non-empty list. setContentVisible(true) hides this view when the list is empty.
		// An empty number or name leaves that SpamItem field unset.
		if (view.getId() == R.id.report_spam_view) {
			if (isWhitelistMode) {
				String number = whitelistItems.get(0).getBody();
				String name = whitelistItems.get(0).getSubject();

				SpamItem item = new SpamItem();
				if (!TextUtils.isEmpty(number)) {
					item.setSpamNumber(number);
				}
				if (!TextUtils.isEmpty(name)) {
					item.setSpamTitle(name);
				}
				Intent intent = new Intent(context, ReportSpamActivity.class);
				intent.putExtra("spam_item", item);
				context.startActivity(intent);
			} else {

				String number = messageList.get(0).getPhone();
				String name = messageList.get(0).getName();

				SpamItem item = new SpamItem();
				if (!TextUtils.isEmpty(number)) {
					item.setSpamNumber(number);
				}
				if (!TextUtils.isEmpty(name)) {
					item.setSpamTitle(name);
				}
				Intent intent = new Intent(context, ReportSpamActivity.class);
				intent.putExtra("spam_item", item);
				context.startActivity(intent);
			}
		} else if (view.getId() == R.id.remove_all_view) {

			// Delete-all only chooses the task type. What gets deleted comes from the list the
			// last fetch left behind.
			if (isWhitelistMode) {
				taskType = TASK_TYPE_DELETE_ALL_WHITELIST;
			} else {
				taskType = TASK_TYPE_DELETE_ALL;
			}
			if (PreferenceStore.isConfirmDialog(context)) {
				showConfirmDialog(getString(R.string.confirmation_dialog), getString(R.string.history_record_delete_all),
						getString(R.string.ok), getString(R.string.cancel), false);
			} else {
				startLoadTask();
			}

		} else if (view.getId() == R.id.back_view) {

			finish();
		} else if (view.getId() == R.id.call_view) {

			// With a ready SIM the user picks which SIM to call from; otherwise makeCall dials
			// directly. A missing or empty list, or an empty number, does nothing.
			if (isWhitelistMode) {
				if (null != whitelistItems && whitelistItems.size() > 0) {

					String number = whitelistItems.get(0).getBody();
					if (!TextUtils.isEmpty(number)) {
						if (VBlockerUtils.isSimCardReady(context)) {
							VBlockerUtils.showSimPickerDialog(this, number);
						} else {
							VBlockerUtils.makeCall(context, number);
						}
					}
				}
			} else {

				if (null != messageList && messageList.size() > 0) {

					String number = messageList.get(0).getPhone();
					if (!TextUtils.isEmpty(number)) {
						if (VBlockerUtils.isSimCardReady(context)) {
							VBlockerUtils.showSimPickerDialog(this, number);
						} else {
							VBlockerUtils.makeCall(context, number);
						}
					}
				}
			}
		} else if (view.getId() == R.id.send_button) {

			// The input is trimmed, so whitespace-only text counts as empty and shows the
			// invalid-input toast.
			String message = inputEditText.getText().toString().trim();

			if (!TextUtils.isEmpty(message)) {

				if (isWhitelistMode) {

					if (null != whitelistItems && whitelistItems.size() > 0) {
						VBlockerUtils.showToast(context, getString(R.string.sending_sms));
						String number = whitelistItems.get(0).getBody();
						// The receiver is registered before sendSms is called, so it is already
						// listening for the SMS_SENT action.
						registerSmsSentReceiver();
						VBlockerUtils.sendSms(context, number, message);
						VBlockerUtils.hideKeyboard(context, inputEditText);
						// The field is cleared only after a send; when the list is empty the typed
						// text stays.
						inputEditText.setText("");
					}
				} else {

					if (null != messageList && messageList.size() > 0) {
						VBlockerUtils.showToast(context, getString(R.string.sending_sms));
						String number = messageList.get(0).getPhone();
						registerSmsSentReceiver();
						VBlockerUtils.sendSms(context, number, message);
						VBlockerUtils.hideKeyboard(context, inputEditText);
						inputEditText.setText("");
					}
				}
			} else {
				VBlockerUtils.showToast(context, getString(R.string.valid_input));
			}
		}
	}

	/**
	 * Registers one receiver for the "SMS_SENT" action. RESULT_OK shows the success toast and any
	 * other result code shows the failure toast. The early return keeps repeated sends to a single
	 * registration.
	 */
	private void registerSmsSentReceiver() {

		if (null != smsSentReceiver) {
			return;
		}
		smsSentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// A null context means onDestroy has already run.
				if (HistoryDetailActivity.this.context == null) {
					return;
				}
				// getResultCode here is the receiver's own result code for the broadcast, not the
				// activity's.
				switch (getResultCode()) {
					case Activity.RESULT_OK:

						VBlockerUtils.showToast(HistoryDetailActivity.this.context, getString(R.string.sms_sent_successfully));
						break;

					default:
						VBlockerUtils.showToast(HistoryDetailActivity.this.context, getString(R.string.sms_sent_failed));
						break;
				}
			}
		};
		context.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
	}

	/**
	 * Cancels any running task and starts a new one. The new task reads taskType as it stands when
	 * its methods run.
	 */
	private void startLoadTask() {

		if (null != loadTask) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadTask();
		loadTask.execute2();
	}

	/**
	 * Starts a thread whose only job is to post updateWhitelistView to the UI thread. The posted
	 * runnable re-checks context, because the activity may be destroyed before it runs.
	 */
	private void scheduleWhitelistUpdate() {

		new Thread() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (HistoryDetailActivity.this.context == null) {
							return;
						}
						updateWhitelistView();
					}
				});
			};
		}.start();
	}

	/**
	 * History counterpart of scheduleWhitelistUpdate, posting updateHistoryView with the same
	 * destroyed check.
	 */
	private void scheduleHistoryUpdate() {

		new Thread() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (HistoryDetailActivity.this.context == null) {
							return;
						}
						updateHistoryView();
					}
				});
			};
		}.start();
	}
	/**
	 * Runs on the UI thread after a history task. A single delete shows a success toast and then
	 * redraws the reloaded list. Delete-all shows a toast and finishes the activity, since nothing
	 * is left to show. A fetch just redraws.
	 */
	private void updateHistoryView() {

		if (TASK_TYPE_DELETE == taskType) {
			VBlockerUtils.showToast(context, getString(R.string.record_delete_success));
		} else if (TASK_TYPE_DELETE_ALL == taskType) {
			VBlockerUtils.showToast(context, getString(R.string.records_deleted_success));
			finish();
			return;
		}

		// A non-empty list shows the rows; the adapter is created once and refilled on later runs.
		// An empty list switches to the empty-state text.
		if (null != messageList && messageList.size() > 0) {

			if (null == historyAdapter) {
				historyAdapter = new HistoryDetailAdapter2(context);
				historyAdapter.setListener(historyDeleteListener);
			}
			setContentVisible(false);
			historyAdapter.setItems(messageList);
			listView.setAdapter(historyAdapter);
		} else {
			setContentVisible(true);
		}
	}

	/**
	 * True means the empty state: it shows the no-found text and hides the list and every action
	 * view. False reverses each of these.
	 */
	private void setContentVisible(boolean visibility) {

		if (visibility) {

			// The text is replaced only in whitelist mode; history mode keeps the layout's own
			// text.
			if (isWhitelistMode) {
				noFoundTextView.setText(getString(R.string.recent_no_found));
			}
			noFoundTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			findViewById(R.id.call_view).setVisibility(View.GONE);
			findViewById(R.id.remove_all_view).setVisibility(View.GONE);
			findViewById(R.id.report_spam_view).setVisibility(View.GONE);
			findViewById(R.id.button_layout).setVisibility(View.GONE);
		} else {
			noFoundTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.call_view).setVisibility(View.VISIBLE);
			findViewById(R.id.remove_all_view).setVisibility(View.VISIBLE);
			findViewById(R.id.report_spam_view).setVisibility(View.VISIBLE);
			findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Whitelist counterpart of updateHistoryView, with the same toast and finish logic for the
	 * whitelist delete types. The broadcast goes out first, before any early return.
	 */
	private void updateWhitelistView() {
		sendBroadcast(new Intent(INTENT_WHITELIST_UPDATE));
		if (TASK_TYPE_DELETE_WHITELIST == taskType) {
			VBlockerUtils.showToast(context, getString(R.string.record_delete_success));
		} else if (TASK_TYPE_DELETE_ALL_WHITELIST == taskType) {
			VBlockerUtils.showToast(context, getString(R.string.records_deleted_success));
			finish();
			return;
		}

		if (null != whitelistItems && whitelistItems.size() > 0) {

			if (null == whitelistAdapter) {
				whitelistAdapter = new HistoryDetailAdapter(context);
				whitelistAdapter.setOnItemClickListener(whitelistDeleteListener);
			}
			setContentVisible(false);
			whitelistAdapter.setItems(whitelistItems);
			listView.setAdapter(whitelistAdapter);
		} else {
			setContentVisible(true);
		}
	}

	/**
	 * Builds a themed full-screen dialog from delete_custom_dialog_view with its number field
	 * hidden. OK dismisses it and starts a LoadTask with whatever taskType the caller set; Cancel
	 * only dismisses. Any earlier dialog is dismissed first, so the field holds at most one. Every
	 * caller here passes false for isSingleButton, so both buttons show.
	 */
	private void showConfirmDialog(String title, String message, String positiveButton, String negativeButton,
			boolean isSingleButton) {

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.delete_custom_dialog_view, null);

		LinearLayout contentView = (LinearLayout) view.findViewById(R.id.contents_view);
		contentView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button okButton = (Button) view.findViewById(R.id.ok_button);
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) view.findViewById(R.id.message_textview);

		view.findViewById(R.id.number_edittext).setVisibility(View.GONE);

		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}

		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(view);
		// Back dismisses the dialog; returning false leaves the key event unconsumed.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (KeyEvent.KEYCODE_BACK == keyCode) {
					dialog.dismiss();
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		// Touches outside do not close the dialog, so only the buttons or back can close it.
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);
		if (isSingleButton) {
			okButton.setText(positiveButton);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(positiveButton);
			cancelButton.setText(negativeButton);
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The task starts only from OK, so cancelling leaves taskType changed but runs
				// nothing.
				dialog.dismiss();
				startLoadTask();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Looks up views and fills the header from the mode's item. Whitelist mode shows the item's
	 * subject, or the unknown string, plus its body as the number. A series or word rule shows
	 * only its label. Any other rule shows the label, or unknown, plus its pattern.
	 */
	private void initViews() {

		noFoundTextView = (TextView) findViewById(R.id.no_found_textview);
		buttonLayout = findViewById(R.id.button_layout);

		inputEditText = (EditText) findViewById(R.id.input_edittext);
		nameTextView = (TextView) findViewById(R.id.name_textview);
		numberTextView = (TextView) findViewById(R.id.number_textview);
		listView = (ListView) findViewById(R.id.list_view);

		if (isWhitelistMode) {

			findViewById(R.id.call_view).setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.VISIBLE);
			numberTextView.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(whitelistItem.getSubject())) {
				nameTextView.setText(whitelistItem.getSubject());
			} else {
				nameTextView.setText(getString(R.string.unknown));
			}
			numberTextView.setText(whitelistItem.getBody());
		} else {

			if (RULE_TYPE_SERIES.equals(blockItem.getDescription()) || RULE_TYPE_WORD.equals(blockItem.getDescription())) {

				nameTextView.setText(blockItem.getLabel());
				numberTextView.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the call button's space in the title layout.
				findViewById(R.id.call_view).setVisibility(View.INVISIBLE);
			} else {

				findViewById(R.id.call_view).setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
				numberTextView.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(blockItem.getLabel())) {
					nameTextView.setText(blockItem.getLabel());
				} else {
					nameTextView.setText(getString(R.string.unknown));
				}
				numberTextView.setText(blockItem.getPattern());
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// Only series and word rule histories open the message details
				if (!isWhitelistMode && (RULE_TYPE_SERIES.equals(blockItem.getDescription()) || RULE_TYPE_WORD.equals(blockItem
						.getDescription()))) {

					// The whole list goes through AppState and the row index goes as an extra.
					// Request code 101 is matched in onActivityResult.
					ContactItem item = historyAdapter.getItemAt(position);

					AppState.getInstance().setCallRules(messageList);
					Intent messageIntent = new Intent(context, MessageDetailActivity.class);
					messageIntent.putExtra("message_item_string", item);
					messageIntent.putExtra("from_call", true);
					messageIntent.putExtra("message_position", position);
					startActivityForResult(messageIntent, 101);
				}
			}
		});

	}

	/**
	 * When MessageDetailActivity, started with request code 101, returns RESULT_OK, the history is
	 * fetched again. taskType is reset first because it may still hold a delete type.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode && 101 == requestCode) {
			taskType = TASK_TYPE_FETCH;
			startLoadTask();
		}
	}

	/**
	 * One task class runs every read and delete. The branch comes from the activity's taskType
	 * field, not from parameters. Results are written straight into messageList or whitelistItems,
	 * and the post step ignores the Boolean result.
	 */
	public class LoadTask extends BackgroundTask<Void, Void, Boolean> {

		/**
		 * Shows a progress dialog before the work. History delete types get the processing-delete
		 * text.
		 */
		@Override
		protected void onPreExecute2() {

			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
			if (TASK_TYPE_FETCH == taskType || TASK_TYPE_FETCH_WHITELIST == taskType) {
				VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
			} else if (TASK_TYPE_DELETE == taskType || TASK_TYPE_DELETE_ALL == taskType) {
				VBlockerUtils.showProgressDialog(context, getString(R.string.processing_delete));
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {

				// A fetch first marks matching messages from unread to read, then loads them, so
				// the loaded rows carry the read status. A word rule labelled "promo" is queried
				// as "PROMO". An empty word label leaves messageList as it was. Number rules match
				// by pattern.
				if (TASK_TYPE_FETCH == taskType) {

					if (RULE_TYPE_SERIES.equals(blockItem.getDescription())) {
						BlockerDao.updateMessageStatusByReason(context, RULE_TYPE_SERIES, "unread",
								"read", blockItem.getLabel());
						messageList = BlockerDao.getMessagesByReason(context, RULE_TYPE_SERIES, blockItem.getLabel());
					} else if (RULE_TYPE_WORD.equals(blockItem.getDescription())) {
						BlockerDao.updateMessageStatusByReason(context, RULE_TYPE_WORD, "unread",
								"read", blockItem.getLabel());
						if (!TextUtils.isEmpty(blockItem.getLabel())) {
							messageList = BlockerDao.getMessagesByReason(context, RULE_TYPE_WORD,
									blockItem.getLabel().toUpperCase());
						}
					} else {
						BlockerDao.updateMessageStatusByNumber(context, blockItem.getPattern(), "unread",
								"read");
						messageList = BlockerDao.getMessagesByNumber(context, blockItem.getPattern());
					}
				} else if (TASK_TYPE_DELETE == taskType) {

					// Series and word rules delete through deleteMessage, number rules through
					// removeMessage. Each then queries again, so the adapter gets the remaining
					// rows.
					if (RULE_TYPE_SERIES.equals(blockItem.getDescription())) {
						BlockerDao.deleteMessage(context, selectedMessage);
						messageList = BlockerDao.getMessagesByReason(context, RULE_TYPE_SERIES, blockItem.getLabel());
					} else if (RULE_TYPE_WORD.equals(blockItem.getDescription())) {
						BlockerDao.deleteMessage(context, selectedMessage);
						messageList = BlockerDao.getMessagesByReason(context, RULE_TYPE_WORD, blockItem.getLabel());
					} else {
						BlockerDao.removeMessage(context, selectedMessage);
						messageList = BlockerDao.getMessagesByNumber(context, blockItem.getPattern());
					}
				} else if (TASK_TYPE_DELETE_ALL == taskType) {

					// Skipped when nothing was loaded. Label rules delete by description and
					// label; other rules delete by the phone of element 0. The list is not
					// reloaded, because updateHistoryView finishes the activity.
					if (null != messageList && messageList.size() > 0) {
						if (RULE_TYPE_SERIES.equals(blockItem.getDescription()) || RULE_TYPE_WORD.equals(blockItem.getDescription())) {

							BlockerDao.removeMessagesByBlockReason(context, blockItem.getDescription(), blockItem.getLabel());
						} else {
							String number = messageList.get(0).getPhone();
							BlockerDao.removeMessagesByNumber(context, number);
						}
					}
				} else if (TASK_TYPE_FETCH_WHITELIST == taskType) {
					DebugLog.log("TASK_TYPE_FETCH_WHITELIST--> ");

					// Marks the number's whitelist entries read, then loads them by the body of
					// the item passed in the Intent.
					if (null != whitelistItem) {
						BlockerDao.markWhitelistReadByNumber(context, whitelistItem.getBody());
						whitelistItems = BlockerDao.getWhitelistByNumber(context, whitelistItem.getBody());
					}
				} else if (TASK_TYPE_DELETE_ALL_WHITELIST == taskType) {
					DebugLog.log("TASK_TYPE_DELETE_ALL_WHITELIST--> ");

					// Deletes every loaded entry; updateWhitelistView then finishes the activity.
					if (null != whitelistItems) {
						BlockerDao.removeWhitelistItems(context, whitelistItems);
					}
				} else if (TASK_TYPE_DELETE_WHITELIST == taskType) {
					DebugLog.log("TASK_TYPE_DELETE_WHITELIST--> ");

					// Removes one entry, then reloads by the original Intent item's number, not by
					// the removed row.
					if (null != selectedWhitelistItem) {
						BlockerDao.removeNonWhitelistEntry(context, selectedWhitelistItem);
						whitelistItems = BlockerDao.getWhitelistByNumber(context, whitelistItem.getBody());
					}
				}

				// Reverses any non-empty list from the DAO's order before it is displayed.
				if (null != messageList && messageList.size() > 0) {
					Collections.reverse(messageList);
				}
				if (null != whitelistItems && whitelistItems.size() > 0) {
					Collections.reverse(whitelistItems);
				}
			} catch (Exception e) {
				DebugLog.logWithTag("TEST", "H Error:" + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {

			// Returns before super and before the progress dialog is dismissed when the activity
			// is already destroyed.
			if (HistoryDetailActivity.this.context == null) {
				return;
			}
			super.onPostExecute2(result);

			VBlockerUtils.dismissProgressDialog();

			// The three whitelist types refresh the whitelist view; all other types refresh the
			// history view.
			if (TASK_TYPE_FETCH_WHITELIST == taskType || TASK_TYPE_DELETE_ALL_WHITELIST == taskType
					|| TASK_TYPE_DELETE_WHITELIST == taskType) {
				scheduleWhitelistUpdate();
			} else {
				scheduleHistoryUpdate();
			}
		}
	}

	/**
	 * Colors the title bar, root view and send bar from ThemeManager. The root and title views are
	 * looked up only on the first call. buttonLayout must already be set by initViews.
	 */
	private void applyTheme() {

		if (null == rootView) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (null == titleBar) {
			titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
		buttonLayout.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
	}

	@Override
	protected void onDestroy() {

		// context is cleared last and serves as the destroyed marker checked by the SMS receiver,
		// the posted runnables and onPostExecute2.
		if (null != context) {

			if (null != loadTask) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (null != dialog) {
				dialog.dismiss();
				dialog = null;
			}

			if (null != smsSentReceiver) {
				// Unregistered through the same context that registered it, which is why this runs
				// before context is cleared below.
				context.unregisterReceiver(smsSentReceiver);
				smsSentReceiver = null;
			}

			titleBar = null;
			rootView = null;
			inputEditText = null;
			nameTextView = null;
			inputEditText = null;
			buttonLayout = null;
			listView = null;
			context = null;
			super.onDestroy();
		}
	}
}
