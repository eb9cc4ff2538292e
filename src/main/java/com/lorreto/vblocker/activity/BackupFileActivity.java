/*
 * Lets the user pick one backup from a list and records that choice. onCreate marks the result as
 * cancelled, binds views, colors them and starts LoadBackupFilesTask, which refreshes
 * BackupManager in its background step and stores the folder list in backupFiles. After loading,
 * updateList shows the list reversed with the first row selected, or a no-file message when
 * nothing was found. Tapping done saves the selected entry's version and position to
 * PreferenceStore, broadcasts a settings-update action and sets RESULT_OK before closing.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.BackupFileAdapter;
import com.lorreto.vblocker.billing.BackupManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.AppInfo;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;

public class BackupFileActivity extends Activity {

	private Context context;
	private ListView listView;
	private TextView noFileTextView;

	private RelativeLayout rootView;

	private RelativeLayout titleBarView;

	private BackupFileAdapter adapter;

	private ArrayList<AppInfo> backupFiles;
	private AppInfo selectedFile;
	private LoadBackupFilesTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_file_layout);

		context = this;

		// Set before anything else so that leaving by back, or pressing done with nothing
		// selected, reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);

		bindViews();
		applyTheme();
		startLoading();
	}

	public class LoadBackupFilesTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				BackupManager.getInstance().refresh();
				backupFiles = BackupManager.getInstance().getFolders();
				return true;
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Returns before dismissing the dialog or touching views when context is null.
			if (context == null)
				return;

			super.onPostExecute2(result);
			VBlockerUtils.dismissProgressDialog();
			scheduleRefresh();
		}
	}

	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.done_imageview:
			// Saving happens only with a non-empty list and a selected item; finish runs in every
			// case, so done always closes the screen.
			if (backupFiles != null && backupFiles.size() > 0) {
				selectedFile = adapter.getSelectedItem();
				if (selectedFile != null) {
					PreferenceStore.setBackupFile(context, selectedFile.getVersion());
					PreferenceStore.setFileChoosePosition(context, adapter.getSelectedPosition());
					sendBroadcast(new Intent("vblocker.intent.action.settings.update"));
					setResult(RESULT_OK);
				}
			}
			finish();
			break;
		}
	}

	/**
	 * Cancels any earlier load task before starting a new one, so the task field refers to the
	 * latest load.
	 */
	private void startLoading() {
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadBackupFilesTask();
		loadTask.execute2();
	}

	// Goes through a worker thread, then updates the list on the UI thread.
	private void scheduleRefresh() {
		Thread t = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skips the update when context is null.
						if (context != null) {
							updateList();
						}
					}
				});
			}
		};
		t.start();
	}

	private void updateList() {

		if (backupFiles != null && backupFiles.size() > 0) {
			// Reverses the shared list in place, so entries appear in the opposite order from
			// getFolders: folders a, b, c show as c, b, a, and position 0 selects c.
			Collections.reverse(backupFiles);
			// The adapter is created once and reused; later updates only replace its items.
			if (adapter == null) {
				adapter = new BackupFileAdapter(context);
			}
			listView.setVisibility(View.VISIBLE);
			noFileTextView.setVisibility(View.GONE);
			adapter.setItems(backupFiles);
			adapter.setSelectedPosition(0);
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.GONE);
			noFileTextView.setVisibility(View.VISIBLE);
		}
	}

	private void bindViews() {
		noFileTextView = (TextView) findViewById(R.id.no_found_file);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
			// Single selection: the tapped position replaces the previous one and the list redraws
			// to show it.
			if (adapter != null) {
				adapter.setSelectedPosition(pPosition);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, Color.WHITE));
	}

	@Override
	protected void onDestroy() {
		if (context != null) {
			// Cancels any running load, then drops the held view, adapter and data references.
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			listView = null;
			rootView = null;
			titleBarView = null;
			adapter = null;
			backupFiles = null;
			selectedFile = null;
			super.onDestroy();
		}
	}
}
