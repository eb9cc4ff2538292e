/*
 * Runs a call or SMS history export in the background, shows its progress, and then shows either
 * the exported file path with share and view buttons or an error message. onCreate reads
 * export_type, binds views and registers a theme receiver, sets the title, then starts ExportTask.
 * The task hands progressHandler to BackupManager, and messages sent to that handler drive the
 * loading view and progress bar. When the task ends it re-enables back and calls showResult.
 * Colours come from ThemeManager and are reapplied whenever the UPDATE_BACKGROUND_THEME broadcast
 * arrives.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BackupManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.File;

public class ExportHistoryActivity extends Activity {

	private ProgressBar progressBar;

	private Context context;

	private TextView progressStatus, fileValue, errorView, titleView;

	private Button shareButton, viewButton;
	private View textContainer, loadingView, buttonLayout;

	private String exportedFilePath, exportType;

	private RelativeLayout rootView, backView, titleBarView;

	private ExportTask exportTask;

	private ActionBrodcastListener themeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export_history_layout);

		context = ExportHistoryActivity.this;

		if (getIntent() != null) {

			exportType = getIntent().getStringExtra("export_type");

			initViews();

			updateTitle();

			startExport();
		}
	}

	private void updateTitle() {
		// The thread only posts to the UI thread. Exactly "call" gives the call title and tracking
		// label; any other value, including null, is treated as SMS.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null) {
							if ("call".equals(exportType)) {
								titleView.setText(getString(R.string.export_history)
										+ " - " + getString(R.string.call));

								TrackerManager.getInstance().trackScreen(
										context, "Call History exported");
							} else {
								titleView.setText(getString(R.string.export_history)
										+ " - " + getString(R.string.sms));

								TrackerManager.getInstance().trackScreen(
										context, "SMS History exported");
							}

							// Runs here, after initViews, because applyTheme styles the share and
							// view buttons it binds.
							applyTheme();
						}
					}
				});
			}
		}.start();
	}

	public void viewClickHandler(View view) {

		// Only back_view reacts; it is disabled while the export runs.
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;

		default:
			break;
		}
	}

	private void applyTheme() {

		// Root and title bar are looked up lazily on the first call and reused by later theme
		// broadcasts.
		if (rootView == null)
			rootView = (RelativeLayout) findViewById(R.id.rootview);

		if (titleBarView == null)
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);

		titleBarView
				.setBackgroundColor(ThemeManager.getInstance()
						.getActionBarColor(context, -1));

		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));

		shareButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(context, -1));

		shareButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		viewButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(context, -1));

		viewButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));
	}

	private void initViews() {

		// Registered before anything else; onDestroy unregisters it.
		themeReceiver = new ActionBrodcastListener();
		IntentFilter backgroundFilter = new IntentFilter();
		backgroundFilter
				.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		registerReceiver(themeReceiver, backgroundFilter);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		titleView = (TextView) findViewById(R.id.title_textview);
		progressStatus = (TextView) findViewById(R.id.progress_status_textview);

		fileValue = (TextView) findViewById(R.id.file_value_textview);

		loadingView = findViewById(R.id.loading_container_view);
		textContainer = findViewById(R.id.text_container_view);

		buttonLayout = findViewById(R.id.button_layout);

		backView = (RelativeLayout) findViewById(R.id.back_view);

		errorView = (TextView) findViewById(R.id.error_textview);

		shareButton = (Button) findViewById(R.id.share_button);
		viewButton = (Button) findViewById(R.id.view_button);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.export_history_share_title));
				// exportedFilePath is set only by a successful showResult, and the share and view
				// buttons become visible only then.
				sharingIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(exportedFilePath)));
				startActivity(Intent.createChooser(sharingIntent,
						getString(R.string.share_title)));
			}
		});

		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					DebugLog.logWithTag("TEST", "mExportedFilePath:"
							+ exportedFilePath);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(
							exportedFilePath)), "text/plain");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					VBlockerUtils.showToast(context,
							getString(R.string.no_activity_found));
				}
			}
		});
	}

	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			String action = intent.getAction();

			if (action
					.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
		}
	}

	private void startExport() {
		// Cancels any running export before starting a fresh one.
		if (exportTask != null) {
			exportTask.cancel2(true);
			exportTask = null;
		}
		exportTask = new ExportTask();
		exportTask.execute2();
	}

	public class ExportTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();

			// Back is blocked while exporting and re-enabled in onPostExecute2.
			backView.setClickable(false);
			backView.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			Boolean result = false;
			try {
				result = BackupManager.getInstance().exportHistory(context,
						exportType, progressHandler);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute2(Boolean result) {

			if (context != null) {

				super.onPostExecute2(result);

				backView.setClickable(true);
				backView.setEnabled(true);
				loadingView.setVisibility(View.GONE);
				showResult(result);
			}
		}
	}

	// what 1: show the loading view, what 2: progress update (arg1 of arg2)
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				loadingView.setVisibility(View.VISIBLE);

			} else if (msg.what == 2) {

				// Integer percentage, truncated: arg1 25 of arg2 200 gives 2500 / 200 = 12.
				int progress = (msg.arg1 * 100) / msg.arg2;

				progressBar.setProgress(progress);

				progressStatus.setText(getString(R.string.writing) + " "
						+ msg.arg1 + getString(R.string.of) + " " + msg.arg2);
			}
		}
	};

	/**
	 * On success the path is backup path plus file name, joined with no separator added.
	 */
	private void showResult(final boolean success) {
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// context is nulled in onDestroy, so a result arriving after destruction
						// makes no view changes.
						if (context != null) {
							if (success) {

								textContainer.setVisibility(View.VISIBLE);
								buttonLayout.setVisibility(View.VISIBLE);

								exportedFilePath = BackupManager.getInstance()
										.getBackupPath()
										+ BackupManager.getInstance()
												.getFileName();

								fileValue.setText(exportedFilePath);

							} else {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(BackupManager.getInstance()
										.getErrorMessage());
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {

		// Removes pending show-loading messages, unregisters the theme receiver and cancels the
		// task. Nulling context then makes later callbacks skip their UI work.
		if (context != null) {

			if (progressHandler != null) {
				progressHandler.removeMessages(1);
				progressHandler = null;
			}

			if (themeReceiver != null) {
				context.unregisterReceiver(themeReceiver);
				themeReceiver = null;
			}

			if (exportTask != null) {
				exportTask.cancel2(true);
				exportTask = null;
			}

			errorView = null;
			shareButton = null;
			viewButton = null;

			context = null;

			super.onDestroy();
		}
	}
}
