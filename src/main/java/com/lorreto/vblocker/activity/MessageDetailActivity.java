/*
 * Shows one entry from the shared list held by AppState and lets the user page through that list,
 * reply by SMS, call the number, move the entry to the inbox or delete it. The launching intent
 * supplies a start index, and bindMessage plus updateArrowVisibility redraw the screen each time
 * that index changes, so mPosition and message follow the item on screen. Deletion runs in
 * DeleteMessageTask, optionally behind a confirmation dialog, and on success closes the screen
 * with RESULT_OK. A broadcast receiver registered at creation reapplies the theme colors until
 * onDestroy unregisters it and clears the view fields.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class MessageDetailActivity extends Activity {

	/**
	 * Set to null in onDestroy; DeleteMessageTask checks it so a result that arrives after
	 * destruction does nothing.
	 */
	private Context mContext;
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private View tabsBarView;
	private RelativeLayout leftArrowLayout;
	private RelativeLayout rightArrowLayout;
	private TextView titleTextView;
	private TextView dateTextView;
	private TextView numberTextView;
	private TextView messageTextView;
	private TextView nameTextView;
	private TextView timeTextView;
	private RoundedImageView typeImageView;
	/**
	 * At most one confirmation dialog is held; showing a new one dismisses the old one, and
	 * onDestroy dismisses whatever is left.
	 */
	private Dialog mDialog;
	private ImageView moveToInboxImageView;
	/**
	 * At most one delete is kept in flight; deleteMessage cancels the previous task before it
	 * starts a new one.
	 */
	private DeleteMessageTask deleteTask;
	/**
	 * Index into messages; the arrow clicks move it by exactly one in either direction.
	 */
	private int mPosition = 0;
	private ActionBrodcastListener actionReceiver;
	private ArrayList<ContactItem> messages;
	/**
	 * The item that reply, call, move and delete act on; bindMessage replaces it with the list
	 * entry at mPosition.
	 */
	private ContactItem message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail_layout);

		mContext = this;
		// Backing out reports no change by default; moveToInbox and a successful delete switch the
		// result to RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		// Must run before bindMessage, which writes into the views found here.
		initViews();
		applyTheme();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			// Used only until bindMessage replaces it with the list entry at mPosition.
			message = (ContactItem) bundle
					.getSerializable("message_item_string");
			mPosition = bundle.getInt("message_position",
					0);

			// mPosition indexes this list from AppState; bindMessage makes the item shown the one
			// that the actions use.
			messages = AppState.getInstance().getCallRules();

			bindMessage();
			updateArrowVisibility();
		}

	}

	/**
	 * Views are looked up only when still null, so the broadcast receiver can call this again
	 * after creation.
	 */
	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		if (tabsBarView == null) {
			tabsBarView = findViewById(R.id.tabs_bar);
		}

		int selectedTheme = -1;
		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(mContext, selectedTheme));
		tabsBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(mContext, selectedTheme));
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(mContext, selectedTheme));
	}

	private void bindMessage() {
		// A missing or empty list leaves nothing to show, so the screen closes.
		if (messages != null && messages.size() > 0) {
			message = messages.get(mPosition);

			// The email field holds the date part and the organization field the time part; the
			// date view shows the raw date part.
			dateTextView.setText(messages.get(mPosition).getEmail());
			messageTextView.setText(messages.get(mPosition).getNote());
			numberTextView.setText(messages.get(mPosition).getPhone());
			nameTextView.setText(messages.get(mPosition).getName());

			// The two parts are joined with a space and parsed against "d MMM yyyy kk:mm:ss:SSS",
			// where kk is a 1 to 24 hour, so each field must match its half of the pattern before
			// formatMessageDate turns the millis into display text.
			String formattedDate = VBlockerUtils.formatMessageDate(mContext,
					DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS",
							messages.get(mPosition)
							.getEmail()
							+ " "
							+ messages.get(mPosition).getOrganization()));

			timeTextView.setText(formattedDate);

			// The type decides whether move to inbox is offered: word and sms show it, series and
			// call hide it, and any other type keeps the visibility left by the previous item.
			if (messages.get(mPosition).getType().equals("series")) {
				moveToInboxImageView.setVisibility(View.GONE);
			} else if (messages.get(mPosition).getType().equals("word")) {
				moveToInboxImageView.setVisibility(View.VISIBLE);
			} else if (messages.get(mPosition).getType().equals("call")) {
				moveToInboxImageView.setVisibility(View.GONE);
			} else if (messages.get(mPosition).getType().equals("sms")) {
				moveToInboxImageView.setVisibility(View.VISIBLE);
			}
		} else {
			finish();
		}
	}

	/**
	 * Example with three items: index 0 shows only the right arrow, index 2 shows only the left
	 * arrow, and index 1 shows both. A single item hides both arrows.
	 */
	public void updateArrowVisibility() {

		if (messages != null && messages.size() > 0) {
			if (messages.size() == 1) {
				// INVISIBLE keeps the layout in place, and an invisible view takes no clicks, so
				// the arrow handlers cannot move the index past either end.
				leftArrowLayout.setVisibility(View.INVISIBLE);
				rightArrowLayout.setVisibility(View.INVISIBLE);
			} else if (mPosition == 0) {
				leftArrowLayout.setVisibility(View.INVISIBLE);
				rightArrowLayout.setVisibility(View.VISIBLE);
			} else if (mPosition == messages.size() - 1) {
				leftArrowLayout.setVisibility(View.VISIBLE);
				rightArrowLayout.setVisibility(View.INVISIBLE);
			} else {
				leftArrowLayout.setVisibility(View.VISIBLE);
				rightArrowLayout.setVisibility(View.VISIBLE);
			}
		} else {
			leftArrowLayout.setVisibility(View.INVISIBLE);
			rightArrowLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void initViews() {

		actionReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		// Registered here and unregistered in onDestroy.
		registerReceiver(actionReceiver, filter);
		leftArrowLayout = (RelativeLayout) findViewById(R.id.left_arrow_layout);

		rightArrowLayout = (RelativeLayout) findViewById(R.id.right_arrow_layout);
		titleTextView = (TextView) findViewById(R.id.title);
		dateTextView = (TextView) findViewById(R.id.date_textview);
		numberTextView = (TextView) findViewById(R.id.number_textview);
		messageTextView = (TextView) findViewById(R.id.message_textview);
		nameTextView = (TextView) findViewById(R.id.name_textview);
		timeTextView = (TextView) findViewById(R.id.time_textview);
		typeImageView = (RoundedImageView) findViewById(R.id.type_imageview);
		moveToInboxImageView = (ImageView) findViewById(R.id.move_to_inbox_imageview);
	}

	/**
	 * Dispatches clicks by view id. The call, SMS and delete branches act on the current message
	 * field.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.move_to_inbox_imageview:
			moveToInbox();
			break;
		case R.id.left_arrow_layout:
			// No bounds check here; index 0 is protected by the hidden left arrow. The right arrow
			// case relies on the same rule at the last index.
			mPosition = mPosition - 1;
			bindMessage();
			updateArrowVisibility();

			break;
		case R.id.right_arrow_layout:
			mPosition = mPosition + 1;
			bindMessage();
			updateArrowVisibility();

			break;
		case R.id.msg_layout:
			// Opens the messaging app with the current number as the address and a fixed body
			// text.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.putExtra("sms_body", "Reply"); // Content of the SMS
			smsIntent.putExtra("address", message.getPhone());
			smsIntent.setType("vnd.android-dir/mms-sms");
			startActivity(smsIntent);

			break;
		case R.id.call_layout:
			String phoneNumber = message.getPhone();
			// An empty number does nothing.
			if (!TextUtils.isEmpty(phoneNumber)) {
				// With a ready SIM card the user picks from a dialog; otherwise the call is placed
				// directly.
				if (VBlockerUtils.isSimCardReady(mContext)) {
					VBlockerUtils.showSimPickerDialog(this, phoneNumber);
				} else {
					VBlockerUtils.makeCall(mContext, phoneNumber);
				}
			}

			break;
		case R.id.delete_layout:
			// A stored preference decides whether the user must confirm before the delete runs.
			if (PreferenceStore.isConfirmDialog(mContext)) {
				showConfirmDialog(getString(R.string.confirmation),
						getString(R.string.delete_message),
						getString(R.string.ok), getString(R.string.cancel),
						false);
			} else {
				deleteMessage(message);
			}

			break;

		default:
			break;
		}
	}

	private void moveToInbox() {
		if (message != null) {
			// Uses the current date string, not the entry's own time; the screen stays open
			// afterwards.
			VBlockerUtils.insertSmsToInbox(mContext, message.getPhone(),
					message.getNote(), VBlockerUtils.getDateString());
			String msg = getString(R.string.sms_move_inbox);
			VBlockerUtils.showToast(mContext, msg);
			// Tells the caller that something changed even if the user then backs out.
			setResult(RESULT_OK);
		}
	}

	/**
	 * The message parameter is the dialog text and shadows the field, which is why the OK handler
	 * names MessageDetailActivity.this.message.
	 */
	private void showConfirmDialog(String title, String message,
			String positiveButton, String negativeButtone, boolean isSingle) {

		LayoutInflater inflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(
				R.layout.delete_custom_dialog_view, null);

		RelativeLayout titleView = (RelativeLayout) contentView
				.findViewById(R.id.title_bar_view);
		int selectedTheme = -1;

		View dialogContentView = contentView.findViewById(R.id.contents_view);
		dialogContentView.setBackgroundDrawable(ThemeManager.getInstance()
				.getActionBarDrawable(mContext, selectedTheme));
		Button okButton = (Button) contentView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) contentView
				.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(mContext, selectedTheme));
		okButton.setTextAppearance(mContext, ThemeManager.getInstance()
				.getButtonTextStyle(mContext, selectedTheme));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(mContext, selectedTheme));
		cancelButton.setTextAppearance(mContext, ThemeManager.getInstance()
				.getButtonTextStyle(mContext, selectedTheme));

		TextView titleTextView = (TextView) contentView
				.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) contentView
				.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) contentView
				.findViewById(R.id.number_layout);
		// The number row of the shared dialog layout is not used here.
		numberLayout.setVisibility(View.GONE);

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.setContentView(contentView);
		// A touch outside the dialog does not close it, so the user must choose one of the
		// buttons.
		mDialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		// When isSingle is true only the OK button remains; the delete path passes false.
		if (isSingle) {
			okButton.setText(positiveButton);
			cancelButton.setVisibility(View.GONE);

		} else {
			okButton.setText(positiveButton);
			cancelButton.setText(negativeButtone);
		}

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Deletes the item on screen when OK is tapped, which may differ from the item
				// shown when the dialog opened only if the index changed in between.
				deleteMessage(MessageDetailActivity.this.message);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.show();
	}

	private void deleteMessage(ContactItem message) {
		if (deleteTask != null) {
			deleteTask.cancel2(true);
			deleteTask = null;
		}
		deleteTask = new DeleteMessageTask(message);
		deleteTask.execute2();
	}

	public class ActionBrodcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
		}
	}

	/**
	 * Captures its item at construction, so paging to another entry while it runs does not change
	 * what is removed.
	 */
	public class DeleteMessageTask extends BackgroundTask<Void, Void, Boolean> {
		private ContactItem mMessage;

		public DeleteMessageTask(ContactItem message) {
			mMessage = message;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			// Any exception becomes false; on failure nothing is shown and the screen stays open.
			try {
				BlockerDao.removeMessage(mContext, mMessage);
			} catch (Exception ex) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// After onDestroy mContext is null, so a late result neither sets the result nor
			// finishes.
			if (mContext != null) {
				super.onPostExecute2(result);
				if (result) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mContext != null) {
			if (actionReceiver != null) {
				// Pairs with the registration in initViews; the field is cleared so it is not
				// unregistered twice.
				mContext.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			timeTextView = null;
			typeImageView = null;
			moveToInboxImageView = null;
			nameTextView = null;
			titleTextView = null;
			dateTextView = null;
			numberTextView = null;
			messageTextView = null;
			rightArrowLayout = null;
			leftArrowLayout = null;
			mContext = null;
			super.onDestroy();
		}
	}
}
