/*
 * Shows the app's languages in a list and, after the user confirms, saves the chosen one and
 * switches the app locale. Two parallel string-array resources drive the list: one holds the
 * display titles and one holds the stored values. onCreate sets the result to CANCELED and wires
 * the list click listener. It then posts the theme, ad and list setup back onto the UI thread
 * through short-lived threads. Tapping a row only moves the adapter's selection; the done button
 * opens a confirmation dialog whose OK button writes the language to PreferenceStore. The
 * runnables check context, which onDestroy clears.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.LanguageListAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.model.StatusItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class ChooseLanguageActivity extends Activity {

	private Context context;

	private RelativeLayout rootView;
	private RelativeLayout titleBarView;

	private ListView listView;
	private Dialog dialog;

	/**
	 * titles[i] is the label shown for values[i]; values is indexed again by the adapter's
	 * selected index when the choice is confirmed.
	 */
	private String[] titles;
	private String[] values;

	private StatusItem selectedItem;

	private LanguageListAdapter adapter;

	private ArrayList<StatusItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lang_layout);

		context = this;
		TrackerManager.getInstance().trackScreen(context, "Choose Language");
		TrackerManager.getInstance().trackScreen(context, "Choose Language screen launched");

		// Stays CANCELED unless OK is confirmed with a language different from the stored one, so
		// backing out reports no change.
		setResult(RESULT_CANCELED);

		// The list view must be found here, because the posted populateLanguages call uses it once
		// onCreate has returned.
		initListView();
		scheduleAdsAndTheme();
		scheduleLanguageList();
	}

	private void scheduleAdsAndTheme() {
		// The thread does no work of its own; it only queues the runnable on the UI thread, so ads
		// and theme are applied after onCreate finishes.
		Thread adsThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// context is set to null in onDestroy, so a runnable that runs after the
						// activity is destroyed does nothing.
						if (null != context) {
							loadBannerAd();
							applyThemeColors();
						}
					}
				});
			}
		};
		adsThread.start();
	}

	private void loadBannerAd() {
		// Load a banner ad into the bottom container.
		RelativeLayout bottomAdsContainerlayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(context, bottomAdsContainerlayout, "ca-app-pub-0000000000000000/0000000000");
	}

	private void scheduleLanguageList() {
		Thread messagesListThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (null != context) {
							populateLanguages();
						}
					}
				});
			}
		};
		messagesListThread.start();
	}

	/**
	 * Dispatches on the clicked view's id; any id other than back and done is ignored.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {

		case R.id.back_view:
			finish();
			break;

		case R.id.done_imageview:
			// Passing false gives the two-button form of the dialog, OK and Cancel.
			showConfirmDialog(getString(R.string.confirmation), getString(R.string.choose_language_tip_msg),
					getString(R.string.ok), getString(R.string.cancel), false);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one row per title and marks the row whose value equals the stored language, also
	 * saving its index. If the stored language is values[2], row 2 is marked and languagePos
	 * becomes 2. If nothing matches, no row is marked and languagePos keeps its earlier value.
	 */
	private void populateLanguages() {
		titles = getResources().getStringArray(R.array.language_string_items);
		values = getResources().getStringArray(R.array.language_string_items_value);
		items = new ArrayList<StatusItem>();
		int size = titles.length;
		for (int i = 0; i < size; i++) {
			StatusItem languageItem = new StatusItem();
			languageItem.setText(titles[i]);
			if (values[i].equals(PreferenceStore.getLanguage(context))) {
				languageItem.setDone(true);
				selectedItem = languageItem;
				PreferenceStore.setLanguagePos(context, i);
			} else {
				languageItem.setDone(false);
			}
			items.add(languageItem);
		}

		// items was just created, so this only fails when the title array is empty, which hides
		// the list.
		if (items != null && items.size() > 0) {
			if (null == adapter) {
				adapter = new LanguageListAdapter(context);
			}
			listView.setVisibility(View.VISIBLE);
			// The highlighted row comes from the stored position, which the loop above has just
			// refreshed when a value matched.
			adapter.setSelectedIndex(PreferenceStore.getLanguagePos(context));
			adapter.setItems(items);
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	private void initListView() {

		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(itemClickListener);

	}

	/**
	 * Only moves the highlight; nothing is saved until OK is pressed in the confirmation dialog.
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

	/**
	 * Inflates and themes a new dialog on each call and hides the number_layout body, leaving only
	 * the title, message and buttons.
	 */
	private void showConfirmDialog(String title, String message, String positiveButtonCaption, String negativeButtonCaption,
			boolean isSingleButton) {
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alarmDialogView = layoutInflator.inflate(R.layout.choose_lang_custom_dialog_view, null);

		RelativeLayout title_bar_view = (RelativeLayout) alarmDialogView.findViewById(R.id.title_bar_view);
		View content_view = alarmDialogView.findViewById(R.id.contents_view);
		content_view.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button positiveBtn = (Button) alarmDialogView.findViewById(R.id.ok_button);
		Button negativeBtn = (Button) alarmDialogView.findViewById(R.id.cancel_button);

		positiveBtn.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		positiveBtn.setTextAppearance(
				context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));

		negativeBtn.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		negativeBtn.setTextAppearance(
				context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));

		TextView titleTextview = (TextView) alarmDialogView.findViewById(R.id.title_textview);
		TextView messageTextview = (TextView) alarmDialogView.findViewById(R.id.message_textview);

		RelativeLayout bodyContainerview = (RelativeLayout) alarmDialogView.findViewById(R.id.number_layout);
		View dividerView = alarmDialogView.findViewById(R.id.divider);
		bodyContainerview.setVisibility(View.GONE);

		// Dismisses any earlier dialog so that at most one is shown and the field always points at
		// the visible one.
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(alarmDialogView);
		dialog.setCanceledOnTouchOutside(false);

		titleTextview.setText(title);
		messageTextview.setText(message);

		if (isSingleButton) {
			positiveBtn.setText(positiveButtonCaption);
			negativeBtn.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		} else {
			positiveBtn.setText(positiveButtonCaption);
			negativeBtn.setText(negativeButtonCaption);
			dividerView.setVisibility(View.VISIBLE);
		}

		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes the dialog first, so it is gone even when the early return below is
				// taken.
				dialog.dismiss();

				if (null != adapter) {

					selectedItem = adapter.getSelectedItem();

					if (null == selectedItem) {
						return;
					}

					// Choosing the language that is already stored just closes the dialog and
					// leaves the result CANCELED.
					if (!PreferenceStore.getLanguage(context).equals(values[adapter.getSelectedIndex()])) {
						// The app name string is read from the current resources before the locale
						// changes, so it is saved in the old language.
						PreferenceStore.setPreviousLanguage(context,
								context.getResources().getString(R.string.shortcut_sms_app_name));
						PreferenceStore.setLanguagePos(context, adapter.getSelectedIndex());
						PreferenceStore.setLanguage(context, values[adapter.getSelectedIndex()]);
						setResult(RESULT_OK);
						// Runs after the new value is persisted, because it reads the language
						// back from PreferenceStore.
						VBlockerUtils.setAppLocale(ChooseLanguageActivity.this, context,
								PreferenceStore.getLanguage(context));
					}
				}
			}
		});

		negativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Looks up the root and title bar once and then colors both from ThemeManager's current
	 * colors.
	 */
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

		if (null == context) {
			return;
		}

		// Dismissing here keeps the dialog's window from outliving the activity.
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}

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

		// Once context is null, any still-queued setup runnable skips its work.
		if (null != context) {
			context = null;
		}

		super.onDestroy();
	}
}
