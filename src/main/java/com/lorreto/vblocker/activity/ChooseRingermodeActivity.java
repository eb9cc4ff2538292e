/*
 * Shows the ringer mode choices from a string-array resource and saves the selected one when the
 * done button is pressed. Each row's caption is its index as text, and that caption is what gets
 * stored as the ringer mode method. onCreate sets the result to CANCELED, loads the titles and
 * wires the list, then posts theme and list setup onto the UI thread through short-lived threads.
 * Tapping a row only moves the adapter's selection. Done persists the selection, broadcasts a
 * settings-update intent, sets RESULT_OK and finishes.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.RingerModeListAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.LabelItem;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

import java.util.ArrayList;

public class ChooseRingermodeActivity extends Activity {

	private Context context;

	private RelativeLayout rootView;
	private RelativeLayout titleBarView;

	private ListView listView;

	/**
	 * Filled in initListView, before the posted populateModes runs, because that method reads its
	 * length.
	 */
	private String[] titles;

	private RingerModeListAdapter adapter;

	private LabelItem selectedItem;

	private ArrayList<LabelItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringer_layout);

		context = this;

		// Remains CANCELED when the user leaves with the back view; the done path replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		initListView();
		scheduleTheme();
		scheduleModeList();
	}

	private void scheduleTheme() {
		Thread messagesListThread = new Thread() {
			@Override
			public void run() {
				// The thread only queues this runnable, so theme colors are applied on the UI
				// thread after onCreate returns.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (null != context) {
							applyThemeColors();
						}
					}
				});
			}
		};
		messagesListThread.start();
	}

	private void scheduleModeList() {
		Thread messagesListThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (null != context) {
							populateModes();
						}
					}
				});
			}
		};
		messagesListThread.start();
	}

	public void viewClickHandler(View view) {
		switch (view.getId()) {

		case R.id.back_view:
			finish();
			break;

		case R.id.done_imageview:

			// When an item is selected, its caption (the index as text) and its position are saved
			// and a settings-update broadcast is sent. The screen then returns RESULT_OK and
			// finishes even if no item was selected.
			selectedItem = adapter.getSelectedItem();
			if (null != selectedItem) {
				DebugLog.log("SELECTED METHOD-->" + selectedItem.getCaption() + " Title-->" + selectedItem.getValue());
				PreferenceStore.setRingermodeMethod(context, selectedItem.getCaption());
				PreferenceStore.setRingermodePos(context, adapter.getSelectedIndex());
				sendBroadcast(new Intent("vblocker.intent.action.settings.update"));
			}

			setResult(RESULT_OK);

			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Row i gets caption String.valueOf(i), so a stored method of "2" marks the third row and
	 * stores position 2. When nothing matches, the stored position is left as it was.
	 */
	private void populateModes() {
		items = new ArrayList<LabelItem>();
		int size = titles.length;
		for (int i = 0; i < size; i++) {
			LabelItem ringermodeItem = new LabelItem();
			ringermodeItem.setValue(titles[i]);
			ringermodeItem.setCaption(String.valueOf(i));
			if (ringermodeItem.getCaption().equals(PreferenceStore.getRingermodeMethod(context))) {
				ringermodeItem.setMarked(true);
				selectedItem = ringermodeItem;
				PreferenceStore.setRingermodePos(context, i);
			} else {
				ringermodeItem.setMarked(false);
			}
			items.add(ringermodeItem);
		}
		if (items != null && items.size() > 0) {
			if (null == adapter) {
				adapter = new RingerModeListAdapter(context);
			}
			listView.setVisibility(View.VISIBLE);
			adapter.setItems(items);
			// The highlighted row is taken from the stored position, which the loop refreshes when
			// a caption matches.
			adapter.setSelectedIndex(PreferenceStore.getRingermodePos(context));
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	private void initListView() {
		titles = getResources().getStringArray(R.array.ringer_mode_array);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Only moves the highlight; nothing is persisted until the done view is clicked.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (null != parent) {
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void applyThemeColors() {
		if (null == rootView) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		if (null == titleBarView) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
	}

	@Override
	protected void onDestroy() {
		// Clearing context makes any still-queued theme or list runnable skip its work.
		if (null != context) {

			if (null != listView) {
				listView = null;
			}

			if (null != rootView) {
				rootView = null;
			}

			if (null != titleBarView) {
				titleBarView = null;
			}

			if (null != adapter) {
				adapter = null;
			}

			if (null != items) {
				items = null;
			}

			if (null != selectedItem) {
				selectedItem = null;
			}

			if (null != context) {
				context = null;
			}

			super.onDestroy();
		}
	}

}
