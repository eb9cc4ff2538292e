/*
 * Switches between an add panel and the list of series. Adding and removing rewrite the
 * comma-joined string in PreferenceStore and then reload. LoadSeriesTask splits that string into
 * series and counts each one's unread blocks in the background, and updateListView builds the
 * adapter on the first non-empty result. Tapping a series opens HistoryDetailActivity, and an OK
 * result from it (request 506) triggers the same reload.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.HistoryDetailActivity;
import com.lorreto.vblocker.adapter.SeriesAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.NameValuePair;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * The number series tab of WordSeriesActivity, WordFragment's twin: the series ("98*", "*123")
 * are kept comma-joined in PreferenceStore, where BlockingManager.matchWildcardPattern reads them.
 */
public class SeriesFragment extends Fragment {
	private Activity activity;
	private View rootView;
	private EditText seriesEditText;
	private View editLayout;
	private View contentsLayout;
	private ListView listView;
	private Button addButton;
	private Button removeButton;
	private TextView noContentsView;

	/**
	 * Parallel lists: seriesItems.get(i) is the row for series.get(i), so a removal must drop the
	 * same index from both. LoadSeriesTask replaces both on the background thread.
	 */
	private ArrayList<String> series;
	private ArrayList<NameValuePair> seriesItems;
	private SeriesAdapter adapter;
	private LoadSeriesTask loadTask;

	public static SeriesFragment newInstance(int position) {
		SeriesFragment fragment = new SeriesFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.series_layout, container, false);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		seriesEditText = (EditText) rootView.findViewById(R.id.series_edittext);
		editLayout = rootView.findViewById(R.id.series_edittext_view);
		contentsLayout = rootView.findViewById(R.id.series_contents_view);
		listView = (ListView) rootView.findViewById(R.id.series_listview);
		addButton = (Button) rootView.findViewById(R.id.series_add_button);
		removeButton = (Button) rootView.findViewById(R.id.series_remove_button);
		noContentsView = (TextView) rootView.findViewById(R.id.series_no_contents_textview);
		addButton.setOnClickListener(clickListener);
		removeButton.setOnClickListener(clickListener);
		rootView.findViewById(R.id.series_ok_button).setOnClickListener(clickListener);
		rootView.findViewById(R.id.series_cancel_button).setOnClickListener(clickListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's series goes in as the label of a RuleItem with description "series",
				// the form that HistoryDetailActivity receives as "block_item".
				RuleItem ruleItem = new RuleItem();
				ruleItem.setDescription("series");
				ruleItem.setLabel(adapter.getItemAt(position).getValue());
				Intent intent = new Intent(activity, HistoryDetailActivity.class);
				intent.putExtra("block_item", ruleItem);
				startActivityForResult(intent, 506);
			}
		});
		// The first load runs as soon as the views and listeners are in place.
		loadSeries();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode && 506 == requestCode) {
			reloadSeries();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void reloadSeries() {
		// Every reload after a change first sets the AppState quiet-reload flag; the first load in
		// onActivityCreated does not.
		AppState.getInstance().setQuietReload(true);
		loadSeries();
	}

	/**
	 * Shows "Add" for zero and "Add ( 3 )" for three, as WordFragment does.
	 */
	public void updateTotalCount(int count) {
		if (count == 0) {
			addButton.setText(getString(R.string.add));
		} else {
			addButton.setText(getString(R.string.add) + " ( " + String.valueOf(count) + " )");
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.series_add_button) {
				showAddPanel(true);
			} else if (v.getId() == R.id.series_remove_button) {
				// -1 asks to remove every series.
				confirmRemove(-1);
			} else if (v.getId() == R.id.series_ok_button) {
				addSeries(seriesEditText.getText().toString());
			} else if (v.getId() == R.id.series_cancel_button) {
				showAddPanel(false);
			}
		}
	};

	private void showAddPanel(boolean show) {
		// The edit panel and the list area are shown one at a time, and the keyboard follows the
		// panel.
		editLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		contentsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		if (show) {
			seriesEditText.requestFocus();
			VBlockerUtils.showKeyboard(activity, seriesEditText);
		} else {
			VBlockerUtils.hideKeyboard(activity, seriesEditText);
		}
	}

	/**
	 * Adds each comma-separated entry that is not stored yet, and stamps the add time.
	 */
	private void addSeries(String input) {
		// Starts from the stored series; a null result from splitByComma is treated as none
		// stored.
		ArrayList<String> list = VBlockerUtils.splitByComma(PreferenceStore.getSeriesString(activity));
		if (list == null) {
			list = new ArrayList<String>();
		}
		boolean added = false;
		for (String value : input.split(",")) {
			// Spaces are removed everywhere, not just at the ends, and each new entry is pushed to
			// the front. Input "555*, *12 3" with "98*" stored gives [*123, 555*, 98*].
			value = value.trim().replace(" ", "");
			// Empty pieces, such as the one in "98*,,", are skipped, as are duplicates of stored
			// or earlier entries.
			if (!TextUtils.isEmpty(value) && !list.contains(value)) {
				list.add(0, value);
				added = true;
			}
		}
		if (!added) {
			// Nothing new means nothing is written: the panel stays open and the input is kept.
			VBlockerUtils.showToast(activity, "Enter a number series");
			return;
		}
		seriesEditText.setText("");
		PreferenceStore.setSeriesString(activity, VBlockerUtils.joinWithComma(list));
		// The add time is stored as the date string and the time with millis, joined by "#####".
		PreferenceStore.setSeriesDate(activity, VBlockerUtils.getDateString() + "#####" + VBlockerUtils.getTimeWithMillis());
		showAddPanel(false);
		reloadSeries();
	}

	/**
	 * Removes the series at position, or all of them for -1, after a confirmation when the
	 * confirm-dialog setting is on.
	 */
	private void confirmRemove(final int position) {
		// With the confirm-dialog setting off, removal happens at once.
		if (!PreferenceStore.isConfirmDialog(activity)) {
			removeSeries(position);
			return;
		}
		new AlertDialog.Builder(activity).setTitle(getString(R.string.confirmation))
				.setMessage(position < 0 ? "Delete all number series?" : "Delete this number series?")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeSeries(position);
					}
				}).setNegativeButton(getString(R.string.no), null).show();
	}

	private void removeSeries(int position) {
		if (position < 0) {
			// Removing all passes an empty value to updateMessageStatusByReason, then clears both
			// preferences by writing null.
			BlockerDao.updateMessageStatusByReason(activity, "series", "unread", "read", "");
			series = null;
			seriesItems = null;
			PreferenceStore.setSeriesString(activity, null);
			PreferenceStore.setSeriesDate(activity, null);
		} else {
			// The value passed is the series being removed, so position must index the list that
			// the last load produced.
			BlockerDao.updateMessageStatusByReason(activity, "series", "unread", "read", series.get(position));
			series.remove(position);
			seriesItems.remove(position);
			// Writes null rather than an empty string when the last series goes.
			PreferenceStore.setSeriesString(activity, series.isEmpty() ? null : VBlockerUtils.joinWithComma(series));
		}
		reloadSeries();
	}

	private void loadSeries() {
		if (loadTask != null) {
			loadTask.cancel2(true);
		}
		loadTask = new LoadSeriesTask();
		loadTask.execute2();
	}

	private void updateListView() {
		if (seriesItems != null && seriesItems.size() > 0) {
			// The adapter is built once; its per-row remove callback goes through confirmRemove
			// with the row's position.
			if (adapter == null) {
				adapter = new SeriesAdapter(activity);
				adapter.setListener(new SeriesAdapter.SeriesActionListener() {
					@Override
					public void onSeriesRemove(int position, NameValuePair item) {
						confirmRemove(position);
					}
				});
			}
			noContentsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			// The adapter is reattached on every load with the newest rows.
			adapter.setItems(seriesItems);
			listView.setAdapter(adapter);
		} else {
			// With no rows, the remove-all button is hidden as well as the list.
			noContentsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			removeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Each row's name holds the unread count of blocks by that series and its value the series.
	 */
	public class LoadSeriesTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground2(Void... params) {
			String seriesString = PreferenceStore.getSeriesString(activity);
			// A null or empty stored string leaves series null and yields an empty row list.
			series = TextUtils.isEmpty(seriesString) ? null : VBlockerUtils.splitByComma(seriesString);
			ArrayList<NameValuePair> rows = new ArrayList<NameValuePair>();
			if (series != null) {
				for (String value : series) {
					NameValuePair row = new NameValuePair();
					row.setValue(value);
					// Counting runs here, off the main thread, with one BlockerDao query per
					// series.
					row.setName(String.valueOf(BlockerDao.countUnreadBySeriesWord(activity, value)));
					rows.add(row);
				}
			}
			seriesItems = rows;
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (activity != null) {
				super.onPostExecute2(result);
				updateListView();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		// Cleared so that a task finishing after destruction skips updateListView.
		activity = null;
		super.onDestroy();
	}
}
