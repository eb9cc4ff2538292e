package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import android.animation.Animator;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.ProgressListener;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.WordAdapter;
import com.lorreto.vblocker.activity.HistoryDetailActivity;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.NameValuePair;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class WordFragment extends Fragment {
	private Activity activity;
	private ProgressListener contactCallback;

	private EditText wordEditText;
	private TextView tipsView;
	private RelativeLayout editLayout;
	private RelativeLayout contentsLayout;
	private ListView listView;
	private Button addButton;
	private Button removeButton;
	private TextView noContentsView;
	private Button okButton;
	private Button cancelButton;

	private String currentWord;
	private ArrayList<String> words;
	private ArrayList<NameValuePair> wordItems;
	private WordAdapter adapter;
	private LoadWordsTask loadTask;
	private Dialog confirmDialog;
	private int selectedPosition;

	boolean pendingItemDelete;
	private View rootView;

	public static WordFragment newInstance(int position) {
		WordFragment myFragment = new WordFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means there is no parent to inflate into, so no view is created.
		if (container == null) {
			return null;
		}

		setHasOptionsMenu(true);

		rootView = inflater.inflate(R.layout.word_layout, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboardIfShown();
	}

	private void hideKeyboardIfShown() {
		if (activity != null) {
			if (VBlockerUtils.isKeyboardOpen(activity)) {
				VBlockerUtils.hideKeyboard(activity, wordEditText);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sort_menu, menu);
		// Date and unknown sorting are hidden here. Only the A–Z and Z–A items show in this menu.
		menu.findItem(R.id.sort_date).setVisible(false);
		menu.findItem(R.id.sort_unknown).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.sort_date:
			sortWords(item, VBlockerUtils.WORD_DESC_COMPARATOR);
			break;
		case R.id.sort_a_z:
			sortWords(item, VBlockerUtils.WORD_ASC_COMPARATOR);
			break;
		case R.id.sort_z_a:
			sortWords(item, VBlockerUtils.WORD_DESC_COMPARATOR);
			break;
		case R.id.sort_unknown:
			sortWords(item, VBlockerUtils.WORD_ASC_COMPARATOR);
			sortWords(item, VBlockerUtils.WORD_UNREAD_DESC_COMPARATOR);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reorders wordItems in place and redraws. A null or empty list is left as is.
	 */
	private void sortWords(MenuItem item, Comparator<NameValuePair> comparator) {
		if (wordItems != null) {
			if (wordItems.size() > 0) {
				Collections.sort(wordItems, comparator);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stays CANCELED unless something else in the activity sets another result later.
		getActivity().setResult(Activity.RESULT_CANCELED);

		initViews();
		setupAds();
		applyButtonStyles();
		loadWords();
	}

	private void setupAds() {
		RelativeLayout bottomAdView = (RelativeLayout) getActivity().findViewById(R.id.word_bottom_ads_view);
		VBlockerUtils.loadBannerAd(getActivity(), bottomAdView, AdsProvider.getBanner1Id(activity));
	}

	public void reloadWords() {
		// Every change to the stored words sets this flag before reloading, as the other edit
		// paths do.
		AppState.getInstance().setQuietReload(true);
		loadWords();
	}

	@Override
	public void onAttach(Activity acivity) {
		super.onAttach(acivity);

		this.activity = acivity;

		try {
			// The host activity must implement ProgressListener. Otherwise attaching fails with a
			// ClassCastException naming the activity.
			contactCallback = (ProgressListener) this.activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ISelectedContact");
		}
	}

	private void initViews() {
		tipsView = (TextView) getActivity().findViewById(R.id.word_tips_message_textview);
		tipsView.setText(VBlockerUtils.highlightSearchMatchRed(getString(R.string.add_word_tips_message), getString(R.string.ex)));
		wordEditText = (EditText) getActivity().findViewById(R.id.word_edittext);
		editLayout = (RelativeLayout) getActivity().findViewById(R.id.word_edittext_view);
		contentsLayout = (RelativeLayout) getActivity().findViewById(R.id.word_contents_view);
		okButton = (Button) getActivity().findViewById(R.id.word_ok_button);
		cancelButton = (Button) getActivity().findViewById(R.id.word_cancel_button);
		listView = (ListView) getActivity().findViewById(R.id.word_listview);
		removeButton = (Button) getActivity().findViewById(R.id.word_remove_button);
		addButton = (Button) getActivity().findViewById(R.id.word_add_button);
		noContentsView = (TextView) getActivity().findViewById(R.id.word_no_contents_textview);

		// Listeners
		addButton.setOnClickListener(clickListener);
		removeButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					Intent intent = new Intent(activity, HistoryDetailActivity.class);
					RuleItem ruleItem = new RuleItem();
					ruleItem.setDescription("word");
					ruleItem.setLabel(adapter.getItemAt(position).getValue());
					intent.putExtra("block_item", ruleItem);
					// The request code 506 must match the check in onActivityResult, or the list
					// won't reload after returning.
					startActivityForResult(intent, 506);
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only on RESULT_OK with request 506. Every other result just goes to super.
		if (Activity.RESULT_OK == resultCode) {
			if (506 == requestCode) {
				AppState.getInstance().setQuietReload(true);
				loadWords();
			};
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void applyButtonStyles() {
		addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity, -1));
		removeButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity, -1));
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity, -1));

		addButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		removeButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		okButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.word_add_button) {
				showAddPanel();
			} else if (v.getId() == R.id.word_remove_button) {
				if (PreferenceStore.isConfirmDialog(activity)) {
					pendingItemDelete = false;
					showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_all_word), getString(R.string.yes), getString(R.string.no), false);
				} else {
					// Without confirmation the fields and the stored string are cleared directly
					// before reloading, so the load cannot bring back the old lists.
					words = null;
					wordItems = null;
					PreferenceStore.setWordString(activity, null);
					AppState.getInstance().setQuietReload(true);
					loadWords();
				}
			} else if (v.getId() == R.id.word_ok_button) {
				VBlockerUtils.hideKeyboard(activity, wordEditText); // Hide keyboard
				submitInput();
			} else if (v.getId() == R.id.word_cancel_button) {
				hideAddPanel();
			}
		}
	};

	/**
	 * Reads the field, splits on commas and adds each piece as its own word. For example " ,a b,c,
	 * " is trimmed to ",a b,c,", the outer commas are stripped to give "a b,c", and the pieces
	 * become "ab" and "c". Each addWord call rewrites the stored string and starts a fresh load.
	 */
	private void submitInput() {
		currentWord = wordEditText.getText().toString().trim();
		String[] items = null;
		if (!TextUtils.isEmpty(currentWord)) {
			if (currentWord.contains(",")) {
				if (currentWord.startsWith(",") || currentWord.endsWith(",")) {
					// strip a leading and/or trailing comma
					if (currentWord.startsWith(",")) {
						currentWord = currentWord.substring(1);
					}
					if (currentWord.endsWith(",")) {
						currentWord = currentWord.substring(0, currentWord.length() - 1);
					}
					items = currentWord.split(",");
					if (items != null && items.length > 0) {
						for (String item : items) {
							addWord(item.trim().replace(" ", ""));
						}
					} else {
						addWord(currentWord);
					}
				} else {
					items = currentWord.split(",");
					if (items != null && items.length > 0) {
						for (String item : items) {
							addWord(item.trim().replace(" ", "")); // add each word
						}
					} else {
						addWord(currentWord);
					}
				}
			} else {
				addWord(currentWord); // add single word
			}
			hideAddPanel();
		} else {
			clearInput();
			VBlockerUtils.showToast(activity, getString(R.string.empty_word));
		}
	}

	/**
	 * Prepends one word to the comma-joined string kept in PreferenceStore, then saves the add
	 * time and reloads the list.
	 */
	private void addWord(String value) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(value); // new word

		String wordString = PreferenceStore.getWordString(activity);
		if (!TextUtils.isEmpty(wordString)) {
			// The stored string goes in as one element, so the HashSet below only drops the new
			// word when it equals the whole stored string. A word already inside a longer list
			// stays, and HashSet order decides which of the two comes first in the saved string.
			list.add(wordString); // already added word
		}

		// remove duplicates word
		final HashSet<String> noDups = new HashSet<String>();
		noDups.addAll(list);
		list.clear();
		list.addAll(noDups);

		PreferenceStore.setWordString(activity, VBlockerUtils.joinWithComma(list)); // get CSV

		// Save last added date time
		String dateTimeString = VBlockerUtils.getDateString() + "#####" + VBlockerUtils.getTimeWithMillis();
		PreferenceStore.setWordDate(activity, dateTimeString);

		// Cleanup
		clearInput();
		AppState.getInstance().setQuietReload(true);
		loadWords();
	}

	private void clearInput() {
		wordEditText.setText("");
		currentWord = "";
	}

	private void loadWords() {
		// Cancels the running load first, so only the newest task fills the word lists.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}

		loadTask = new LoadWordsTask();
		loadTask.execute2();
	}

	private void refreshListAsync() {
		// The work is posted back to the UI thread. activity is checked again when it runs,
		// because the fragment may have been torn down by then.
		final Activity host = activity;
		Thread thread = new Thread() {
			@Override
			public void run() {
				host.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (activity != null) {
							updateListView();
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * With no words, the list and remove button are hidden and the empty message is shown. The
	 * adapter and its remove listener are built once and then reused with new items.
	 */
	private void updateListView() {
		if (wordItems != null && wordItems.size() > 0) {
			if (adapter == null) {
				adapter = new WordAdapter(activity);
				adapter.setListener(new WordAdapter.WordRemoveListener() {

					@Override
					public void onWordRemove(int position, NameValuePair item) {
						// Remembered for the shared confirm dialog, whose OK handler reads both
						// fields.
						selectedPosition = position;
						pendingItemDelete = true;
						if (PreferenceStore.isConfirmDialog(activity)) {
							showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_word), getString(R.string.yes), getString(R.string.no), false);
						} else {
							BlockerDao.updateMessageStatusByReason(activity, "word", "unread", "read", wordItems.get(selectedPosition).getValue());
							words.remove(wordItems.get(selectedPosition).getValue()); // remove from array list
							wordItems.remove(selectedPosition);
							saveWords();
						}
					}

				});// listener
			}// null
			noContentsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.setItems(wordItems);
			listView.setAdapter(adapter);
			removeButton.setVisibility(View.VISIBLE);
		} else {
			removeButton.setVisibility(View.GONE);
			noContentsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void saveWords() {
		if (words == null) {
			PreferenceStore.setWordString(activity, null);
		} else {
			PreferenceStore.setWordString(activity, VBlockerUtils.joinWithComma(words));
		}
		AppState.getInstance().setQuietReload(true);
		loadWords();
	}

	private void showAddPanel() {
		YoYo.with(Techniques.SlideInRight).duration(400L).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				VBlockerUtils.showKeyboard(activity, wordEditText); // Show keyboard
				wordEditText.requestFocus(); // request focus

				// The views are swapped when the slide-in starts, so the edit panel is visible
				// while it animates.
				editLayout.setVisibility(View.VISIBLE);
				contentsLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {}

			@Override
			public void onAnimationEnd(Animator arg0) {}

			@Override
			public void onAnimationCancel(Animator arg0) {}
		}).playOn(getActivity().findViewById(R.id.word_edittext_view));
	}

	private void hideAddPanel() {
		YoYo.with(Techniques.SlideOutRight).duration(400L).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {}

			@Override
			public void onAnimationRepeat(Animator arg0) {}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The views are swapped back only when the slide-out ends. The edit panel stays
				// visible until then.
				VBlockerUtils.hideKeyboard(activity, wordEditText); // Hide keyboard

				editLayout.setVisibility(View.GONE);
				contentsLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {}
		}).playOn(getActivity().findViewById(R.id.word_edittext_view));
	}

	public class LoadWordsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		/**
		 * Runs off the UI thread and writes the words and wordItems fields directly. When the
		 * stored string is empty both fields keep their old values, which is why the clear-all
		 * paths null them before calling loadWords.
		 */
		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				String wordString = PreferenceStore.getWordString(activity);
				if (!TextUtils.isEmpty(wordString)) {
					words = VBlockerUtils.splitByComma(wordString);
					if (words != null && words.size() > 0) {
						ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();
						for (String word : words) {
							NameValuePair nameValuePair = new NameValuePair();
							nameValuePair.setValue(word);
							int count = BlockerDao.countUnreadBySeriesWord(activity, word);
							// Name holds the unread count as text and value holds the word itself.
							// The adapter and the item click rely on that split.
							nameValuePair.setName(String.valueOf(count));
							items.add(nameValuePair);
						}
						wordItems = items;
					}
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// activity is nulled in onDestroy(), so a load that finishes after teardown leaves the views
			// alone.
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				refreshListAsync();
			}
		}
	}

	private void showConfirmDialog(String title, String message, String ok, String cancel, boolean okOnly) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.delete_custom_dialog_view, null);

		RelativeLayout titleBarView = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		View contentsView = dialogView.findViewById(R.id.contents_view);
		contentsView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));

		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) dialogView.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);

		// Dismisses any earlier dialog so only one confirm dialog is ever held.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		confirmDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		confirmDialog.setContentView(dialogView);
		// Only the buttons can close the dialog, so pendingItemDelete is never left set by an
		// outside tap.
		confirmDialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if (okOnly) {
			okButton.setText(ok);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(ok);
			cancelButton.setText(cancel);
		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// The dialog serves both single and delete-all. The flag is cleared before acting,
				// so the next dialog falls back to delete-all unless a row sets it again.
				if (pendingItemDelete) {
					pendingItemDelete = false;
					// single
					BlockerDao.updateMessageStatusByReason(activity, "word", "unread", "read", wordItems.get(selectedPosition).getValue());
					words.remove(wordItems.get(selectedPosition).getValue()); // remove from array list
					wordItems.remove(selectedPosition);
					saveWords();
				} else {
					// An empty reason value applies the status change to every word.
					BlockerDao.updateMessageStatusByReason(activity, "word", "unread", "read", ""); // all
					words = null;
					wordItems = null;
					PreferenceStore.setWordString(activity, null);
					PreferenceStore.setWordDate(activity, null);
					AppState.getInstance().setQuietReload(true);
					loadWords();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	/**
	 * Shows "Add" for zero and "Add ( 3 )" for three words.
	 */
	public void setAddButtonCount(int wordCount) {
		if (wordCount == 0) {
			addButton.setText(getString(R.string.add));
		} else {
			addButton.setText(getString(R.string.add) + " ( " + String.valueOf(wordCount) + " )");
		}
	}

	@Override
	public void onDestroy() {
		// Cleanup runs only while attached. Nulling activity makes the pending load and UI
		// callbacks return early.
		if (activity != null) {
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}

			if (confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}

			listView = null;
			removeButton = null;
			addButton = null;
			noContentsView = null;
			activity = null;
			super.onDestroy();
		}
	}
}
