/*
 * Runs either a backup or a restore of the block list on a progress screen. onCreate reads the
 * operation from an intent extra: "restore" first opens a file picker activity, and any other
 * value, null included, starts a backup at once. Both paths go through startTask, which runs
 * BackupRestoreTask off the main thread while the backup manager posts progress through uiHandler.
 * When the task ends, a restore hands the imported list to the next activity, and a backup shows
 * either the file path with buttons or an error. A broadcast receiver reapplies the theme colors
 * while the screen is open.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BackupManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.File;

public class RestoreBackupIntermediateActivity extends Activity {
	private ProgressBar progressBar;
	private TextView titleTextView, progressStatusTextView, fileValueTextView, errorTextView;
	private Button viewButton, shareButton;
	private BackupRestoreTask backupTask;
	private Context context;
	private BlockList backupItem;
	private String restoreFilePath;
	private String backupPath;
	private String backupName;
	private Dialog dialog;
	private ImageView backImageView;
	private ActionBrodcastListener actionReceiver;
	private View textContainerView, loadingContainerView, buttonLayout;
	private String operationType;
	private RelativeLayout rootView, titleBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_intermediate_layout);
		context = this;
		initViews();
		// Must come after initViews, because applyTheme styles shareButton and viewButton, which
		// are only assigned there; calling it first would throw a NullPointerException.
		applyTheme();
		if (getIntent() != null) {
			operationType = getIntent().getStringExtra("extra_type_for_restore_backup");
			if ("restore".equals(operationType)) {
				titleTextView.setText(getString(R.string.restore));
				// The restore task only starts later, from onActivityResult, once a file has been
				// chosen.
				selectRestoreFile();
			} else {
				titleTextView.setText(getString(R.string.backup));
				startTask(operationType);
			}
		}
	}

	private void selectRestoreFile() {
		Intent intent = new Intent(context, BackupFileActivity.class);
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as the user backing out of the picker, closes this screen
		// because there is nothing to restore.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// The chosen path is read from preferences, not from the result intent, so the
				// picker must store it before returning OK. If it is empty, no task starts and the
				// screen stays as it is.
				restoreFilePath = PreferenceStore.getBackupFile(context);
				if (!TextUtils.isEmpty(restoreFilePath)) {
					startTask(operationType);
				}
				break;
			}
		} else {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_imageview:
			finish();
			break;
		}
	}

	private void applyTheme() {
		// The views are looked up lazily, so the broadcast receiver can call this method again and
		// reuse them.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));

		shareButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		shareButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		viewButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		viewButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
	}

	private void initViews() {
		// Registered here and unregistered in onDestroy, so theme broadcasts restyle this screen
		// only while it exists.
		actionReceiver = new ActionBrodcastListener();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		registerReceiver(actionReceiver, intentFilter);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		titleTextView = (TextView) findViewById(R.id.title_textview);
		progressStatusTextView = (TextView) findViewById(R.id.progress_status_textview);
		fileValueTextView = (TextView) findViewById(R.id.file_value_textview);
		loadingContainerView = findViewById(R.id.loading_container_view);
		textContainerView = findViewById(R.id.text_container_view);
		buttonLayout = findViewById(R.id.button_layout);
		backImageView = (ImageView) findViewById(R.id.back_imageview);
		errorTextView = (TextView) findViewById(R.id.error_textview);
		shareButton = (Button) findViewById(R.id.share_button);
		viewButton = (Button) findViewById(R.id.view_button);

		// backupPath is set only after a successful backup, which is also when the button layout
		// becomes visible.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openFile(backupPath);
			}
		});

		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * Asks any app that handles the file URI to open it, using a wildcard MIME type. Any exception
	 * from startActivity, such as having no matching app, is swallowed, so the tap then does
	 * nothing.
	 */
	public void openFile(String filePath){
		final Intent intent = new Intent(Intent.ACTION_VIEW);
	    Uri uri = Uri.fromFile(new File(filePath));
	    intent.setDataAndType(uri, "*/*");
	    try {   
	        startActivity(intent);
	    } catch (Exception e){}
	}

	/**
	 * Cancels any task still running before starting a new one, so at most one task writes to the
	 * shared fields and views.
	 */
	private void startTask(String operation) {
		if (backupTask != null) {
			backupTask.cancel2(true);
			backupTask = null;
		}
		backupTask = new BackupRestoreTask(operation);
		backupTask.execute2();
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 1: work started, 2: progress of arg1 out of arg2 items
			if (msg.what == 1) {
				loadingContainerView.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// The count is multiplied before dividing, so integer division keeps the
				// percentage. For example, arg1 = 3 and arg2 = 12 give 300 / 12 = 25.
				int progress = (msg.arg1 * 100) / msg.arg2;
				progressBar.setProgress(progress);
				progressStatusTextView.setText(getString(R.string.writing) + " " + msg.arg1 + getString(R.string.of)
						+ " " + msg.arg2);
			}
		};
	};

	@Override
	protected void onDestroy() {
		if (context != null) {
			if (uiHandler != null) {
				// Drops any queued "work started" messages before the handler reference is
				// cleared.
				uiHandler.removeMessages(1);
				uiHandler = null;
			}

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			if (actionReceiver != null) {
				context.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}

			// Cancels a running task so it stops when the screen goes away.
			if (backupTask != null) {
				backupTask.cancel2(true);
				backupTask = null;
			}
			errorTextView = null;
			shareButton = null;
			viewButton = null;
			context = null;
			super.onDestroy();
		}
	}

	public class ActionBrodcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context contetx, Intent intent) {
			if (intent.getAction().equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
		}

	}

	public class BackupRestoreTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Stays false for a restore; a restore is judged by whether backupItem is set instead.
		 */
		boolean success = false;
		String operationType;

		public BackupRestoreTask(String operationType) {
			this.operationType = operationType;
		};

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
			// The back arrow is disabled while the task runs and is enabled again in
			// onPostExecute2.
			backImageView.setClickable(false);
			backImageView.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground2(Void... args) {
			try {
				if ("restore".equals(operationType)) {
					if (!TextUtils.isEmpty(restoreFilePath)) {
						backupItem = BackupManager.getInstance().importBackup(context, restoreFilePath, uiHandler);
					}
				} else {
					success = BackupManager.getInstance().createBackup(context, uiHandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute2(Boolean success) {
			// onDestroy sets context to null, so this check skips every view update once the
			// activity has been destroyed.
			if (context != null) {
				super.onPostExecute2(success);
				VBlockerUtils.dismissProgressDialog();
				backImageView.setClickable(true);
				backImageView.setEnabled(true);
				loadingContainerView.setVisibility(View.GONE);
				// If a restore produced no backupItem, the loading view is hidden but no error is
				// shown and the screen stays open.
				if ("restore".equals(operationType)) {
					if (backupItem != null) {
						Intent intent = new Intent(context, RestoreBackUpActivity.class);
						intent.putExtra("extra_item_for_restore_backup", backupItem);
						startActivity(intent);
						finish();
					}
				} else {
					if (success) {
						textContainerView.setVisibility(View.VISIBLE);
						buttonLayout.setVisibility(View.VISIBLE);
						// The full path is the manager's backup directory and file name joined as
						// they are, with no separator added here.
						backupPath = BackupManager.getInstance().getBackupPath() + BackupManager.getInstance().getFileName();
						backupName = BackupManager.getInstance().getFileName();
						fileValueTextView.setText(backupPath);
					} else {
						// The error text comes from the manager, which keeps the message from the
						// failed backup.
						errorTextView.setVisibility(View.VISIBLE);
						errorTextView.setText(BackupManager.getInstance().getErrorMessage());
					}
				}
			}
		}
	}
}
