/*
 * Lets the user pick the notification tone, either one built-in entry from a list or a custom
 * ringtone chosen through the system ringtone picker. The list holds a Default entry plus the
 * names from VBlockerUtils.getSoundFileNames, and a footer row shows the custom ringtone title
 * with a radio image for the custom choice. Clicking an item or a play button previews the sound;
 * customRingtoneChosen and the adapter's selected position hold the choice, and only the done view
 * writes it to PreferenceStore and returns RESULT_OK, which the settings screen uses to reload the
 * tone name.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.ToneListAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.TextItem;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class NotificationToneActivity extends Activity {
	private Context activityContext;
	private ListView toneListView;
	private LayoutInflater layoutInflater;
	private ArrayList<TextItem> toneItems;
	private ToneListAdapter toneAdapter;
	private RelativeLayout titleBarView, rootView;
	private TextItem selectedTone;
	/**
	 * Holds the picked URI until done stores it; when it is null or empty, done stores the default
	 * notification URI instead.
	 */
	private String customRingtoneUri;

	private ImageView checkImage;
	private TextView ringtoneValueText;
	/**
	 * True when the custom ringtone is the choice; list clicks set it false and the footer radio
	 * toggles it.
	 */
	private boolean customRingtoneChosen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_tone_layout);
		activityContext = this;
		// Cancelled by default, so leaving through back or the back view reports no change; only
		// the done case sets RESULT_OK.
		setResult(RESULT_CANCELED);
		// initListView must run first: it adds the footer and sets ringtoneValueText and
		// checkImage, which loadSelection later writes to.
		initListView();

		applyTheme();
		loadTonesAsync();
	}

	private void loadTonesAsync() {
		// Posts the loading to the UI thread after onCreate; the null check skips it if onDestroy
		// already ran.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (activityContext != null) {
							loadSelection();
							populateTones();
						}
					}
				});
			};
		}.start();
	}

	private void initListView() {
		// addFooter reassigns checkImage to the footer's image right after this, and that image is
		// the one the rest of the code draws.
		checkImage = (ImageView) findViewById(R.id.check_imageview);

		toneListView = (ListView) findViewById(R.id.list_view);
		toneListView.setOnItemClickListener(itemClickListener);
		addFooter();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// Picking a list item clears the custom choice, marks the row and previews it: Default
			// plays the system notification sound, any other entry is played by its raw name.
			// Exceptions are swallowed, so a failed preview leaves the new selection in place.
			try {
				if (adapter != null) {
					customRingtoneChosen = false;
					updateCheckImage();
					toneAdapter.setSelectedPosition(position);
					toneAdapter.notifyDataSetChanged();
					TextItem item = toneAdapter.getTone(position);
					if (item.getContent().equals("Default"))
						VBlockerUtils.playNotificationSound(activityContext);
					else {
						VBlockerUtils.playRawSound(activityContext, item.getContent());
					}
				}
			} catch (Exception e) {

			}
		}
	};

	private void addFooter() {
		// The footer row and its radio image both route to viewClickHandler, where the row opens
		// the picker and the image toggles the custom choice.
		layoutInflater = (LayoutInflater) this.activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = layoutInflater.inflate(R.layout.notification_tone_footer_layout, null);
		RelativeLayout chooseRingtoneLayout = (RelativeLayout) footerView.findViewById(R.id.choose_ringtone_layout);
		checkImage = (ImageView) footerView.findViewById(R.id.check_imageview);
		ringtoneValueText = (TextView) footerView.findViewById(R.id.choose_ringtone_value_textview);
		chooseRingtoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewClickHandler(v);
			}
		});

		checkImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewClickHandler(v);
			}
		});
		toneListView.addFooterView(footerView);
	}

	private void loadSelection() {
		// The stored flag and URI are loaded before populateTones, so the footer title and radio
		// show the saved state.
		customRingtoneChosen = PreferenceStore.isCustomRing(activityContext);
		customRingtoneUri = PreferenceStore.getCustomRingUri(activityContext);
		showRingtoneTitle(customRingtoneUri);
		updateCheckImage();
	}

	/**
	 * Shows the ringtone title for the URI, substituting the default notification URI when the
	 * argument is empty; if the lookup throws, the raw string is shown.
	 */
	private void showRingtoneTitle(String custom_custom_tone) {
		if (TextUtils.isEmpty(custom_custom_tone)) {
			Uri custom_tone_url = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			custom_custom_tone = custom_tone_url.toString();
		}

		String ringtoneTitle;
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(activityContext, Uri.parse(custom_custom_tone));
			ringtoneTitle = ringtone.getTitle(this);
			DebugLog.log("mCustomRingtoneUri title-->" + ringtoneTitle);
			ringtoneValueText.setText(ringtoneTitle);
		} catch (Exception e) {
			ringtoneValueText.setText(custom_custom_tone);
		}
	}

	public void viewClickHandler(View view) {
		switch (view.getId()) {
			case R.id.back_view:
				finish();

				break;

			// A custom ring sets the tone position to -1 so no list row is marked next time, and
			// stores the picked URI or the default notification URI. Otherwise the selected tone
			// is stored lowercased with spaces as underscores, e.g. "Soft Bell" becomes
			// "soft_bell", along with its position; with no row selected only the custom flag is
			// cleared.
			case R.id.done_imageview:
				DebugLog.log("isCustomeRintoneChoose-->" + customRingtoneChosen);
				if (customRingtoneChosen) {
					PreferenceStore.setCustomRing(activityContext, true);
					PreferenceStore.setNotificationTonePosition(activityContext, -1);
					if (!TextUtils.isEmpty(customRingtoneUri)) {
						PreferenceStore.setCustomRingUri(activityContext, customRingtoneUri);
					}
					else {
						customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
						PreferenceStore.setCustomRingUri(activityContext, customRingtoneUri);
					}

				}
				else {
					PreferenceStore.setCustomRing(activityContext, false);
					selectedTone = toneAdapter.getSelectedTone();
					if (selectedTone != null) {
						PreferenceStore.setNotificationTone(activityContext, selectedTone.getContent().toLowerCase().replace(" ", "_"));
						PreferenceStore.setNotificationTonePosition(activityContext, toneAdapter.getSelectedPosition());
					}
				}
				setResult(RESULT_OK);

				// Stops any preview before closing.
				VBlockerUtils.stopSounds();
				finish();
				break;

			case R.id.choose_ringtone_layout:
				pickRingtone();
				break;

			case R.id.check_imageview:
				toggleCustomRingtone();
				break;

			default:
				break;
		}
	}

	private void toggleCustomRingtone() {
		customRingtoneChosen = !customRingtoneChosen;
		// The list selection is cleared to -1 in both directions, so a list row and the custom
		// radio are never marked together.
		toneAdapter.setSelectedPosition(-1);
		toneAdapter.notifyDataSetChanged();
		updateCheckImage();
	}

	private void updateCheckImage() {
		if (customRingtoneChosen)
			checkImage.setBackgroundResource(R.drawable.rd_checked);
		else
			checkImage.setBackgroundResource(R.drawable.rd_unchecked);
	}

	/**
	 * Opens the system picker for all tone types with the current custom URI preselected;
	 * Uri.parse throws on a null URI, in which case the default alarm ringtone URI is preselected
	 * instead. Silent is hidden, Default is offered, and the result returns under request code
	 * 103.
	 */
	private void pickRingtone() {
		Uri selectedSmsTone;
		try {
			selectedSmsTone = Uri.parse(customRingtoneUri);
		} catch (Exception e) {
			selectedSmsTone = RingtoneManager.getActualDefaultRingtoneUri(activityContext, RingtoneManager.TYPE_ALARM);
		}
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_tone));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, selectedSmsTone);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		startActivityForResult(intent, 103);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with a non-null picked URI updates customRingtoneUri and the footer
		// title; it does not set customRingtoneChosen, so the radio must also be checked for done
		// to store the custom ring.
		if (resultCode != RESULT_OK)
			return;

		if (103 == requestCode) {
			try {
				Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneUri != null) {
					customRingtoneUri = ringtoneUri.toString();
					DebugLog.log("mCustomRingtoneUri-->" + customRingtoneUri);

					showRingtoneTitle(customRingtoneUri);
				}
			} catch (Exception e) {

			}

		}
	}

	private void applyTheme() {
		// Root and title bar views are looked up once and cached before ThemeManager colours are
		// applied.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);

		}

		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(activityContext, -1));

		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(activityContext, -1));
	}

	/**
	 * Position 0 is always Default, so file name i appears at position i+1; with three files the
	 * adapter holds four items. The stored position, -1 after a custom choice, marks no row.
	 */
	private void populateTones() {
		toneItems = new ArrayList<TextItem>();
		TextItem deFaultItem = new TextItem();
		deFaultItem.setContent("Default");
		toneItems.add(0, deFaultItem);

		String[] fileNames = VBlockerUtils.getSoundFileNames(activityContext);

		if (fileNames != null && fileNames.length > 0) {
			int length = fileNames.length;
			for (int index = 0; index < length; index++) {
				TextItem item = new TextItem();
				item.setContent(fileNames[index]);
				toneItems.add(item);
			}

		}

		if (toneItems != null && toneItems.size() > 0) {
			if (toneAdapter == null)
				toneAdapter = new ToneListAdapter(activityContext);
			toneListView.setVisibility(View.VISIBLE);
			toneAdapter.setTones(toneItems);
			toneAdapter.setSelectedPosition(PreferenceStore.getNotificationTonePosition(activityContext));
			toneListView.setAdapter(toneAdapter);

			// Play buttons preview the same way as item clicks but leave the selection unchanged.
			toneAdapter.setListener(new ToneListAdapter.ToneClickListener() {
				@Override
				public void onPlayClicked(int position, TextItem item) {
					if (item.getContent().equals("Default"))
						VBlockerUtils.playNotificationSound(activityContext);
					else {
						VBlockerUtils.playRawSound(activityContext, item.getContent());
					}
				}
			});
		}
		else {
			toneListView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (activityContext != null) {
			// Stops any preview and drops references; activityContext becomes null, which makes a
			// pending load task do nothing.
			VBlockerUtils.stopSounds();
			toneListView = null;
			toneItems = null;
			toneAdapter = null;
			selectedTone = null;
			activityContext = null;
			super.onDestroy();
		}
	}
}
