/*
 * Shows the phone's call log as a list grouped by day that can be filtered, with a dialpad that
 * expands to narrow the list as digits are typed and to place calls on a chosen SIM. It also has a
 * per-entry options dialog for blocklist, whitelist, spam report, call, text and add-contact
 * actions. onActivityCreated binds the views, then starts RecentLoadTask, which reads the call log
 * off the UI thread and builds ResultHolder rows that updateRecentList hands to RecentAdapter. A
 * row's "more" action stores selectedItem and pendingAction, and RecentActionTask acts on both:
 * action 5 looks up block and whitelist state and opens the dialog, whose first two items set
 * pendingAction to 2 or 4 and rerun the task to toggle that entry. Calling from the dialpad sets
 * callPlaced, so onResume reloads the list after the call.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.SimInfo;
import com.lorreto.vblocker.activity.CallDetailsActivity;
import com.lorreto.vblocker.activity.FavoriteActivity;
import com.lorreto.vblocker.activity.FeedBackActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.activity.WhatsNewActivity;
import com.lorreto.vblocker.adapter.DialerGridAdapter;
import com.lorreto.vblocker.adapter.RecentAdapter;
import com.lorreto.vblocker.adapter.RecentDetailAdapter;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.ExpandCollapseAnimator;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.ResultHolder;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SettingsData;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DateFormatUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for showing recent contents.
 */
public class RecentFragment extends Fragment {
	/**
	 * Set in onAttach and nulled in onDestroy. Most callbacks and both task types check it for
	 * null, so work queued before destruction is skipped afterwards.
	 */
	private Activity activity;
	private TextView noContentsText;
	private View rootView;
	private LayoutInflater inflater;
	private View view;
	private ListView listView;
	/**
	 * Raw call-log entries from the latest load, newest first. Each run of RecentLoadTask replaces
	 * the list.
	 */
	private ArrayList<SettingsData> recentCalls;
	/**
	 * Rows for the adapter, rebuilt in place by RecentLoadTask: code 0 is a day header, code 1 is
	 * a call, and code 2 is the extra row described in the load task. Every row carries a
	 * SettingsData, so index 0 always holds the newest call.
	 */
	private ArrayList<ResultHolder> items = new ArrayList<ResultHolder>();
	private RecentLoadTask loadTask;
	private RecentAdapter adapter;
	/**
	 * Chooses the branch in both RecentActionTask methods: 2 toggles the blocklist, 4 toggles the
	 * whitelist and 5 looks up both states and opens the options dialog. It must be set before
	 * startActionTask is called.
	 */
	private int pendingAction;
	/**
	 * Entry whose "more" button was tapped. It stays set while the dialog is open, so the dialog's
	 * blocklist and whitelist items act on the same entry.
	 */
	private SettingsData selectedItem;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	/**
	 * True while a list touch is collapsing the dialpad. Touches that arrive during that time pass
	 * through instead of starting a second collapse.
	 */
	private boolean animating;

	private RelativeLayout gridParent;
	private GridView gridView;
	private TextView gridNumText;
	private EditText dialpadEditText;
	private RelativeLayout sim1View;
	private RelativeLayout sim2View;
	private RelativeLayout dialpadView;
	private RelativeLayout addToContactFooterView;
	private RelativeLayout backspaceView;
	private FancyButton dialpadButton;
	private FancyButton callSim1Button;
	private FancyButton callSim2Button;
	/**
	 * Collects the text of each dialpad key tapped. It is only appended to here, never read.
	 */
	private ArrayList<String> enteredDigits;
	private RelativeLayout addToContactView;
	private RelativeLayout addToFavoriteView;
	private LinearLayout smsView;
	private ImageView divider;
	/**
	 * Filled by refreshSimState and read by updateSimVisibility to choose which call buttons
	 * replace the dialpad button.
	 */
	boolean sim1Active;
	boolean sim2Active;

	/**
	 * Set when a SIM call button dials. onResume clears it and reloads the call log once.
	 */
	private boolean callPlaced;

	private com.orhanobut.dialogplus.DialogPlus dialog;

	/**
	 * Message 1 is posted by onResume with a 1000 ms delay. Handling it drops any other pending 1
	 * messages and hides the keyboard, so the keyboard closes about a second after each resume.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (activity != null) {
				handler.removeMessages(1);
				hideKeyboard();
			}

		}
	};

	/**
	 * Stores the position in the arguments bundle under "position". Nothing in this class reads it
	 * back.
	 */
	public static RecentFragment newInstance(int position) {
		RecentFragment someFragment = new RecentFragment();
		// Supply some input arguments
		Bundle args = new Bundle();
		args.putInt("position", position);
		someFragment.setArguments(args);
		// Return the fragment
		return someFragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);

		// Without a container the fragment gets no view, and the later findViewById lookups depend
		// on the activity's own hierarchy.
		if (container == null)
			return null;
		view = inflater.inflate(R.layout.recent_fragment_layout, container,
				false);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are bound first because the load task's completion writes to listView and
		// noContentsText. The SIM state and listeners are wired afterwards by loadContentAsync.
		super.onActivityCreated(savedInstanceState);
		TrackerManager.getInstance().trackScreen(activity,
				"Recent Tab Launched");

		initViews();
		startLoadTask();

		loadContentAsync();

	}

	/**
	 * Only redraws the current adapter rows; it does not reread the call log.
	 */
	public void refresh() {
		if (activity != null && adapter != null) {

			adapter.notifyDataSetChanged();

		}
	}

	private void applyBackgroundColor() {
		// The root view is looked up once in the activity and kept for later calls.
		if (rootView == null) {
			rootView = (RelativeLayout) activity.findViewById(R.id.rootview);
		}
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(activity, Color.WHITE));
	}

	/**
	 * The thread does nothing but post back to the UI thread, so SIM detection, listener wiring
	 * and theming run on the main thread after the current callback returns. The activity check
	 * skips them if onDestroy has already run.
	 */
	private void loadContentAsync() {

		new Thread() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity != null) {
							refreshSimState();
							initListeners();
							applyBackgroundColor();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Every view is found through the activity rather than the inflated fragment view, so these
	 * ids must be in the activity's hierarchy by onActivityCreated. The footer depends on listView
	 * being assigned first.
	 */
	private void initViews() {

		enteredDigits = new ArrayList<String>();
		noContentsText = (TextView) activity
				.findViewById(R.id.recent_no_contents_textview);
		gridParent = (RelativeLayout) activity.findViewById(R.id.grid_parnt);
		dialpadView = (RelativeLayout) activity.findViewById(R.id.dialpad_view);
		sim1View = (RelativeLayout) activity.findViewById(R.id.sim1_view);
		sim2View = (RelativeLayout) activity.findViewById(R.id.sim2_view);
		listView = (ListView) activity.findViewById(R.id.recent_list_view);
		listView.setTextFilterEnabled(true);
		gridView = (GridView) activity.findViewById(R.id.gridView);
		dialpadEditText = (EditText) activity
				.findViewById(R.id.dial_pad_num_editText);
		addToContactView = (RelativeLayout) activity
				.findViewById(R.id.add_to_contact);
		addToFavoriteView = (RelativeLayout) activity
				.findViewById(R.id.add_to_favorite);
		backspaceView = (RelativeLayout) activity
				.findViewById(R.id.backspace_imageView);
		dialpadButton = (FancyButton) activity
				.findViewById(R.id.dialpad_button);
		callSim1Button = (FancyButton) activity
				.findViewById(R.id.dialer_call_sim1_button);
		callSim2Button = (FancyButton) activity
				.findViewById(R.id.dialer_call_sim2_button);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {

				// Tapping a row calls that row's number. A SIM picker is shown when a SIM is
				// ready, otherwise the call goes straight out; rows with an empty number do
				// nothing.
				if (adapter != null) {
					ResultHolder holder = adapter.getResultHolder(pos);
					String number = holder.getSettings().getHeader();
					if (!TextUtils.isEmpty(number)) {
						boolean isSimReady = VBlockerUtils
								.isSimCardReady(activity);
						if (isSimReady) {
							VBlockerUtils.showSimPickerDialog(activity, number);
						} else {
							VBlockerUtils.makeCall(activity, number);
						}
					}
				}

			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// While the dialpad grid is open, the first touch on the list only collapses it
				// and is consumed, so it neither scrolls nor clicks a row. When the grid is closed
				// or already animating, touches pass through.
				boolean touchConsumed = true;
				if (!animating) {
					if (gridParent.getVisibility() == View.VISIBLE) {
						animating = true;
						ExpandCollapseAnimator.collapse(gridParent).setAnimationListener(
								new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// Once the collapse finishes, the dialpad text, SIM
										// buttons and footer are reset and the keyboard is closed.
										animating = false;
										hideSimButtons();
										VBlockerUtils.hideKeyboardFromActivity(activity);
									}
								});
					} else {
						touchConsumed = false;
					}
				} else {
					touchConsumed = false;
				}

				return touchConsumed;
			}
		});

		initFooter();
	}

	/**
	 * Add-contact, SMS and the divider are always shown or hidden together.
	 */
	private void setFooterVisible(boolean visible) {
		if (visible) {
			addToContactFooterView.setVisibility(View.VISIBLE);
			smsView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);

		} else {
			addToContactFooterView.setVisibility(View.GONE);
			smsView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	private void initFooter() {

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent. Its actions read the current dialpad text and do nothing when
		// it is empty.
		View footerView = inflater.inflate(
				R.layout.recent_footer_layout, null);

		addToContactFooterView = (RelativeLayout) footerView
				.findViewById(R.id.add_to_contact_view);
		divider = (ImageView) footerView.findViewById(R.id.divider);
		smsView = (LinearLayout) footerView.findViewById(R.id.sms_view);

		addToContactFooterView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String number = dialpadEditText.getText().toString();
						if (!TextUtils.isEmpty(number)) {
							VBlockerUtils.insertContact(activity, number,
									BlockerApplication.getUnknownString());
						}

					}
				});
		smsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = dialpadEditText.getText().toString();
				if (!TextUtils.isEmpty(number)) {
					VBlockerUtils.replySms(activity, number);
				}
			}
		});

		// The footer is added here, before updateRecentList first sets the adapter on this list.
		listView.addFooterView(footerView);
	}

	/**
	 * Returns false, and leaves the SIM flags unchanged, when SimInfo.create returns null or any
	 * step throws. The caller ignores the return value and relies only on the flags.
	 */
	private boolean refreshSimState() {
		boolean dualSimActive = false;
		try {
			SimInfo simInfo = SimInfo.create(activity);
			if (simInfo != null) {
				simInfo.load();
				simInfo.detect();
				sim1Active = simInfo.isSim1Active();
				sim2Active = simInfo.isSim2Active();
				dualSimActive = simInfo.isDualSimActive();
			}
		} catch (Exception e) {
		}
		return dualSimActive;
	}

	/**
	 * Example: both SIMs active shows both call buttons and hides the dialpad button. One active
	 * shows only its button. None active hides both and shows the dialpad button again.
	 */
	private void updateSimVisibility() {
		if (sim1Active && sim2Active) {
			sim1View.setVisibility(View.VISIBLE);
			sim2View.setVisibility(View.VISIBLE);
			dialpadView.setVisibility(View.GONE);
		} else if (sim1Active) {
			sim1View.setVisibility(View.VISIBLE);
			sim2View.setVisibility(View.GONE);
			dialpadView.setVisibility(View.GONE);
		} else if (sim2Active) {
			sim1View.setVisibility(View.GONE);
			sim2View.setVisibility(View.VISIBLE);
			dialpadView.setVisibility(View.GONE);
		} else {
			sim1View.setVisibility(View.GONE);
			sim2View.setVisibility(View.GONE);
			dialpadView.setVisibility(View.VISIBLE);
		}
	}

	private void initListeners() {

		if (gridView == null) {
			gridView = (GridView) activity.findViewById(R.id.gridView);
		}
		// The grid is filled from Constants.DIALPAD_KEYS, and each cell's text is read back
		// through grid_num_textView.
		gridView.setAdapter(new DialerGridAdapter(activity,
				Constants.DIALPAD_KEYS));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {

				// Each key tap swaps the dialpad button for the SIM buttons, appends the key to
				// the current text and refilters the list. Example: text "55" plus key "1" sets
				// "551" and filters by "551".
				updateSimVisibility();

				gridNumText = (TextView) view
						.findViewById(R.id.grid_num_textView);
				String number = dialpadEditText.getText().toString()
						+ gridNumText.getText().toString();
				enteredDigits.add(gridNumText.getText().toString());
				setDialpadText(number);
			}
		});

		addToContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseSearch();
				String number = dialpadEditText.getText().toString();
				// With no number typed it still opens contact insertion, passing an empty number.
				if (!TextUtils.isEmpty(number)) {
					VBlockerUtils.insertContact(activity, number,
							BlockerApplication.getUnknownString());
				} else {

					VBlockerUtils.insertContact(activity, "",
							BlockerApplication.getUnknownString());
				}

				TrackerManager.getInstance().trackScreen(activity,
						"Recent Bar - Add Contact");

			}
		});

		addToFavoriteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseSearch();
				startActivity(new Intent(activity, FavoriteActivity.class));

				TrackerManager.getInstance().trackScreen(activity,
						"Recent Bar - Favorite");

			}
		});

		dialpadEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// Returning true stops the EditText from handling the touch itself. The touch only
				// makes sure the key grid is visible.
				if (gridView.getVisibility() != View.VISIBLE) {
					gridView.setVisibility(View.VISIBLE);
				}

				return true;
			}
		});

		backspaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes one character from the end. Example: "551" becomes "55" and the list is
				// refiltered by "55". When "5" becomes empty, hideSimButtons resets the pad and
				// hides the footer.
				if (dialpadEditText.getText().length() != 0) {
					dialpadEditText
							.getText()
							.delete(dialpadEditText.getText().length() - 1,
									dialpadEditText.getText().length());
				}
				if (adapter != null) {
					adapter.setTypeFilter(false);
					adapter.getFilter().filter(dialpadEditText.getText());
				}
				if (TextUtils.isEmpty(dialpadEditText.getText())) {
					hideSimButtons();
				}
			}
		});

		backspaceView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press clears the whole number and resets the pad in one step.
				dialpadEditText.setText("");
				hideSimButtons();
				return true;
			}
		});

		callSim1Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With text entered it dials on slot 0. With no text it only copies the newest
				// call's number into the field, because items' first row is that call's day
				// header, so a second tap places the call.
				if (dialpadEditText.getText().length() != 0) {
					callPlaced = true;
					String number = dialpadEditText.getText().toString();
					// The last argument is the SIM slot: 0 for the first SIM and 1 for the second.
					// callPlaced makes onResume() reload the call log the next time it runs.
					VBlockerUtils.makeCallBySim(activity, number, 0);
				} else {
					if (items != null && items.get(0).getSettings() != null) {
						String number = items.get(0).getSettings().getHeader();
						dialpadEditText.setText(number);
						dialpadEditText.setSelection(dialpadEditText.getText().length());
					}
					
				}

				TrackerManager.getInstance().trackScreen(activity,
						"Recent Bar - Call");
			}
		});

		callSim2Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the first SIM button, but dials on slot 1.
				if (dialpadEditText.getText().length() != 0) {
					callPlaced = true;
					String number = dialpadEditText.getText().toString();
					VBlockerUtils.makeCallBySim(activity, number, 1);
				} else {
					if (items != null && items.get(0).getSettings() != null) {
						String number = items.get(0).getSettings().getHeader();
						dialpadEditText.setText(number);
						dialpadEditText.setSelection(dialpadEditText.getText().length());
					}
					
				}

				TrackerManager.getInstance().trackScreen(activity,
						"Recent Bar - Call");
			}
		});
		dialpadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseSearch();
				toggleDialpad();
				TrackerManager.getInstance().trackScreen(activity,
						"Recent Bar - Dialer");
			}
		});
	}

	/**
	 * If there is no search menu item, or collapsing it throws, the keyboard is hidden instead.
	 */
	private void collapseSearch() {
		try {
			if (searchMenuItem != null) {
				MenuItemCompat.collapseActionView(searchMenuItem);
			} else {
				VBlockerUtils.hideKeyboardFromActivity(activity);
			}
		} catch (Exception e) {
			VBlockerUtils.hideKeyboardFromActivity(activity);
		}

	}

	/**
	 * Returns true only when it opened the pad. Opening clears the text and refilters; closing
	 * resets the SIM buttons and footer.
	 */
	public boolean toggleDialpad() {
		boolean consumed = false;
		if (gridParent.getVisibility() == View.VISIBLE) {
			ExpandCollapseAnimator.collapse(gridParent);
			hideSimButtons();
		} else {
			consumed = true;
			ExpandCollapseAnimator.expand(gridParent);
			dialpadEditText.requestFocus();
			setDialpadText("");
		}
		return consumed;
	}

	/**
	 * setDialpadText shows the footer, so setFooterVisible(false) has to come after it for the
	 * footer to end up hidden.
	 */
	private void hideSimButtons() {
		sim1View.setVisibility(View.GONE);
		sim2View.setVisibility(View.GONE);
		dialpadView.setVisibility(View.VISIBLE);
		setDialpadText("");
		setFooterVisible(false);
	}

	/**
	 * Runs the same steps as hideSimButtons without collapsing the grid; onResume calls it on
	 * every resume.
	 */
	private void resetDialpadView() {
		sim1View.setVisibility(View.GONE);
		sim2View.setVisibility(View.GONE);
		dialpadView.setVisibility(View.VISIBLE);
		setDialpadText("");
		setFooterVisible(false);
	}

	/**
	 * Moves the cursor to the end and refilters in text mode. It always shows the footer, even for
	 * empty text, so callers that want it hidden do so afterwards.
	 */
	private void setDialpadText(String digits) {

		dialpadEditText.setText(digits);
		dialpadEditText.setSelection(dialpadEditText.getText().length());

		if (adapter != null) {
			adapter.setTypeFilter(false);
			adapter.getFilter().filter(digits);
		}

		setFooterVisible(true);
	}

	/**
	 * Returns false when it had to collapse the pad and true when the pad was already closed, the
	 * reverse of toggleDialpad's result.
	 */
	public boolean hideDialpad() {
		boolean consumed = true;
		if (gridParent.getVisibility() == View.VISIBLE) {
			consumed = false;
			ExpandCollapseAnimator.collapse(gridParent);
			hideSimButtons();
		}
		return consumed;
	}

	private void startLoadTask() {
		// Any running load is cancelled before a new one starts, so only one task rebuilds items
		// at a time.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new RecentLoadTask();
		loadTask.execute2();
	}

	private void updateRecentList() {

		if (items != null && items.size() > 0) {
			// The adapter and its listener are created only on the first non-empty load. Later
			// loads reuse them, pass in the rebuilt rows and set the adapter again.
			if (adapter == null) {
				adapter = new RecentAdapter(activity);
				adapter.setOnItemActionListener(new RecentAdapter.OnItemActionListener() {

					@Override
					public void onItemClick(SettingsData item) {
						// Opens call details with the entry under the "recent_item" extra.
						Intent i = new Intent(activity,
								CallDetailsActivity.class);
						i.putExtra("recent_item", item);
						startActivity(i);

					}

					@Override
					public void onMoreClick(SettingsData settings) {
						// Closes the dialpad and queues action 5, so the block and whitelist state
						// is looked up before the dialog appears.
						hideDialpad();
						selectedItem = settings;
						pendingAction = 5;
						startActionTask();
					}
				});
			}
			listView.setVisibility(View.VISIBLE);
			noContentsText.setVisibility(View.GONE);
			adapter.setItems(items);
			listView.setAdapter(adapter);
		} else {
			noContentsText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			noContentsText
					.setText(getString(R.string.recent_no_found));
		}

	}

	/**
	 * A new task is made each time. It reads pendingAction and selectedItem only when it runs.
	 */
	public void startActionTask() {
		new RecentActionTask().execute2();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recent_fragment_menu, menu);

		searchMenuItem = menu
				.findItem(R.id.recent_action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		if (searchView != null) {
			searchView.setQueryHint(getString(R.string.search_hint));
			searchView.setMaxWidth(2129960);

			// Submitting and each keystroke both refilter in text mode, so the list narrows as the
			// query is typed.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (adapter != null) {
						adapter.setTypeFilter(false);
						adapter.getFilter().filter(query);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					if (adapter != null) {
						adapter.setTypeFilter(false);
						adapter.getFilter().filter(query);
					}
					return true;
				}
			});

			searchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((HomeActivity) activity).handleDrawerBack();
					TrackerManager.getInstance().trackScreen(activity,
							"Recent Menu - Search");
					hideDialpad();
					hideKeyboard();
				}

			});

			// Opening the search field closes the dialpad and the keyboard.
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialpad();
					hideKeyboard();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		((HomeActivity) activity).handleDrawerBack();
		dismissDialog();
		// Handle item selection
		switch (item.getItemId()) {

		// Each call-type item switches the adapter to type mode and filters by a code string: all
		// sends "0", incoming "1", outgoing "2" and missed "3". The list then scrolls back to the
		// top.
		case R.id.all_call:
			if (adapter != null) {
				adapter.setTypeFilter(true);
				adapter.getFilter().filter(String.valueOf(0));
				listView.setSelectionAfterHeaderView();
				TrackerManager.getInstance().trackScreen(activity,
						"Recent Menu - All");
			}
			return true;

		case R.id.incoming_call:
			if (adapter != null) {
				adapter.setTypeFilter(true);
				adapter.getFilter().filter(String.valueOf(1));
				listView.setSelectionAfterHeaderView();
				TrackerManager.getInstance().trackScreen(activity,
						"Recent Menu - Incoming Call");
			}
			return true;

		case R.id.outgoing_call:
			if (adapter != null) {
				adapter.setTypeFilter(true);
				adapter.getFilter().filter(String.valueOf(2));
				listView.setSelectionAfterHeaderView();
				TrackerManager.getInstance().trackScreen(activity,
						"Recent Menu - Outgoing Call");
			}
			return true;

		case R.id.missed_call:
			if (adapter != null) {
				adapter.setTypeFilter(true);
				adapter.getFilter().filter(String.valueOf(3));
				listView.setSelectionAfterHeaderView();
				TrackerManager.getInstance().trackScreen(activity,
						"Recent Menu - Missed Call");
			}
			return true;

		case R.id.like_app:
			VBlockerUtils.showShareDialog(activity);
			return true;

		case R.id.rate_app:
			VBlockerUtils.openPlayStoreListing(activity);
			return true;

		case R.id.my_app:
			VBlockerUtils.openDeveloperPage(activity);
			return true;

		case R.id.whats_new:
			startActivity(new Intent(activity, WhatsNewActivity.class));
			return true;

		case R.id.feedback:
			startActivity(new Intent(activity, FeedBackActivity.class));
			return true;

		case R.id.menu_check_pro:
			startActivity(new Intent(activity, PremiumActivity.class));
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {

		// Every resume resets the dialpad. The call log is reloaded only after a call was placed
		// from this screen, and the keyboard is hidden one second later through the handler.
		super.onResume();
		resetDialpadView();
		if (callPlaced) {
			callPlaced = false;
			startLoadTask();
		}
		handler.sendEmptyMessageDelayed(1, 1000);
	}

	private void hideKeyboard() {
		if (activity != null) {
			VBlockerUtils.hideKeyboard(activity, dialpadEditText);
		}
	}

	/**
	 * Get all the call logs for incoming, outgoing and missed calls.
	 * 
	 * @return callhistory item arraylist.
	 */
	private ArrayList<SettingsData> loadCallLog() {

		// An empty list is returned when the query returns no cursor, has no rows or throws.
		ArrayList<SettingsData> recentCallItems = new ArrayList<SettingsData>();

		Cursor callCursor = null;

		try {
			// Every column is queried. CallLog.Calls.DEFAULT_SORT_ORDER sorts by date descending,
			// so index 0 is the newest call.
			callCursor = getActivity().getContentResolver().query(
					CallLog.Calls.CONTENT_URI, null, null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);

			if (callCursor != null && callCursor.getCount() > 0) {
				if (callCursor.moveToFirst()) {
					int nCount = callCursor.getCount();

					String address = "";
					long callDate, callDuration;
					int calltype;
					String numberLabel;

					// Loops by row count, moving the cursor at the end of each pass. Rows with an
					// empty number are skipped but still advance the cursor.
					for (int nCounter = 0; nCounter < nCount; nCounter++) {

						try {
							SettingsData item = new SettingsData();

							address = callCursor.getString(callCursor
									.getColumnIndex(CallLog.Calls.NUMBER));

							if (!TextUtils.isEmpty(address)) {

								address = address.trim();
								callDate = callCursor.getLong(callCursor
										.getColumnIndex(CallLog.Calls.DATE));
								callDuration = callCursor
										.getLong(callCursor
												.getColumnIndex(CallLog.Calls.DURATION));
								calltype = callCursor
										.getInt(callCursor
												.getColumnIndex(CallLog.Calls.TYPE));
								numberLabel = callCursor
										.getString(callCursor
												.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));

								// Three display strings come from the same timestamp. The relative
								// day label becomes the item's detail, which the load task uses as
								// its grouping key.
								String date = DateFormatUtil
										.formatDotDate(callDate);
								String time = DateFormatUtil
										.formatTime(callDate);
								String displayedDay = DateFormatUtil
										.relativeDayLabel(activity, callDate);

								// Duration is stored in seconds, formatting expects milliseconds.
								String durationDisplayed = DateFormatUtil
										.formatDuration(callDuration * 1000);

								// Field mapping used by the rest of this class: header is the
								// number, detail the day label, summary the date, tag the time,
								// lastModified the raw timestamp, lastSync the seconds, footer the
								// formatted duration, retryCount the call type and extraData the
								// cached number label.
								item.setSummary(date);
								item.setDetail(displayedDay);
								item.setTag(time);
								item.setHeader(address);
								item.setLastModified(callDate);
								item.setLastSync(callDuration);
								item.setFooter(durationDisplayed);
								item.setRetryCount(calltype);
								item.setExtraData(numberLabel);

								recentCallItems.add(item);
							}
							callCursor.moveToNext();
						} catch (Exception e1) {
							e1.printStackTrace();
							DebugLog.log("get recent err->" + e1.getMessage());
							continue;
						}

					}
				}
				if (callCursor != null && !callCursor.isClosed())
					callCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return recentCallItems;
	}

	public void dismissDialog() {

		// Only closes a dialog that exists and is showing, so it can be called at any time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showMoreOptions(Holder holder, int gravity,
			BaseAdapter adapter, final SettingsData item) {
		// Builds a DialogPlus around the given grid holder and adapter. The footer close button
		// dismisses it. Item positions are indexes into the passed adapter, so changing the
		// adapter's order changes which action runs.
		dialog = com.orhanobut.dialogplus.DialogPlus.newDialog(activity).setContentHolder(holder)
				.setHeader(R.layout.dialog_header_layout)
				.setFooter(R.layout.dialog_footer_layout).setCancelable(true).setGravity(gravity)
				.setAdapter(adapter).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(com.orhanobut.dialogplus.DialogPlus dialog, View view) {

						switch (view.getId()) {

						case R.id.footer_close_button:
							dialog.dismiss();
							break;
						}

					}

				}).setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(com.orhanobut.dialogplus.DialogPlus dialog, Object clickedItem, View view,
							int position) {

						switch (position) {
						case 0:

							// Position 0 toggles the blocklist and position 1 toggles the
							// whitelist. Both use selectedItem from the earlier "more" tap and run
							// through RecentActionTask.
							pendingAction = 2;
							startActionTask();

							break;

						case 1:

							pendingAction = 4;
							startActionTask();
							break;

						case 2:

							if (item != null) {
								String header = item.getHeader();
								String name = item.getPlaceholder();

								// The spam report gets only the number and name that are
								// non-empty.
								SpamItem detail = new SpamItem();

								if (!TextUtils.isEmpty(header)) {
									detail.setSpamNumber(header);
								}
								
								if (!TextUtils.isEmpty(name)) {
									detail.setSpamTitle(name);
								}
								
								Intent intent = new Intent(activity, ReportSpamActivity.class);
								intent.putExtra("spam_item", detail);
								activity.startActivity(intent);

								TrackerManager.getInstance().trackScreen(
										activity,
										"Recent More Option - Report Spam");
							}

							break;

						case 3:
							if (item != null) {
								String number = item.getHeader();
								if (!TextUtils.isEmpty(number)) {
									boolean isSimReady = VBlockerUtils
											.isSimCardReady(activity);
									if (isSimReady) {
										VBlockerUtils.showSimPickerDialog(activity,
												number);
									} else {
										VBlockerUtils
												.makeCall(activity, number);
									}
								}

								TrackerManager.getInstance().trackScreen(
										activity,
										"Recent More Option - Call");
							}

							break;

						case 4:

							if (item != null) {
								String number = item.getHeader();
								if (!TextUtils.isEmpty(number)) {
									VBlockerUtils.replySms(activity, number);
								}

								TrackerManager.getInstance().trackScreen(
										activity,
										"Recent More Option - Send Text Message");
							}

							break;

						case 5:
							if (item != null) {
								String number = item.getHeader();
								String name = item.getPlaceholder();
								if (!TextUtils.isEmpty(number)) {
									VBlockerUtils.insertContact(activity,
											number, name);
								}

								TrackerManager.getInstance().trackScreen(
										activity,
										"Recent More Option - Add To Contact");
							}

							break;

						default:
							break;
						}

						// The dialog closes after any item is picked, including positions this
						// switch does not handle.
						dialog.dismiss();
					}

				}).setOnDismissListener(new com.orhanobut.dialogplus.OnDismissListener() {
					@Override
					public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialog) {

						dialog.dismiss();
					}
				}).setExpanded(false).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setOverlayBackgroundResource(R.color.dialogplus_black_overlay)
				.setContentBackgroundResource(R.drawable.dialer_popup_background).create();
		dialog.show();

	}

	/**
	 * If a rule with this name and number exists, it is removed by exact number, falling back to a
	 * like match when exact removal returns false. Otherwise a new rule is added, using the name
	 * or the unknown label with description "call". Returns true only when a rule was added, which
	 * onPostExecute2 turns into the add or remove toast.
	 */
	private boolean toggleBlocklist(SettingsData item) {

		boolean blocklisted = false;
		if (item != null) {

			String header = item.getHeader();
			String name = item.getPlaceholder();

			RuleItem rule = new RuleItem();
			rule.setLabel(name);
			rule.setPattern(header);

			if (BlockerDao.isBlockItemExist(activity, rule)) {

				if (!BlockerDao.removeBlacklistItem(activity, header)) {
					BlockerDao.removeBlacklistItemByNumberLike(activity, header);
				}

				TrackerManager.getInstance().trackScreen(activity,
						"Recent More Option - Remove From Blocklist");

			} else {
				if (!TextUtils.isEmpty(header)) {

					rule = new RuleItem();
					rule.setCategory(VBlockerUtils.getDateString());
					rule.setTarget(VBlockerUtils.getTimeWithMillis());

					if (!TextUtils.isEmpty(name)) {
						rule.setLabel(name);
					} else {
						rule.setLabel(BlockerApplication.getUnknownString());
					}

					blocklisted = true;
					rule.setPattern(header);
					rule.setDescription("call");
					VBlockerUtils.markEntrySelected(activity, rule);
					BlockerDao.addBlockItem(activity, rule);

					TrackerManager.getInstance().trackScreen(activity,
							"Recent More Option - Add To Blocklist");

				}
			}
		}

		return blocklisted;

	}

	/**
	 * Mirrors toggleBlocklist for the whitelist: removes an existing entry, or adds one enabled
	 * with address "call". Returns true only when an entry was added.
	 */
	private boolean toggleWhitelist(SettingsData item) {

		boolean whitelisted = false;
		if (item != null) {

			String header = item.getHeader();
			String name = item.getPlaceholder();

			MessageItem message = new MessageItem();
			message.setSubject(name);
			message.setBody(header);

			if (BlockerDao.isWhitelistExist(activity, message)) {

				BlockerDao.removeWhitelistItem(activity, message);
				TrackerManager.getInstance().trackScreen(activity,
						"Recent More Option - Remove From Whitelist");

			} else {
				if (!TextUtils.isEmpty(header)) {

					message = new MessageItem();
					message.setDate(VBlockerUtils.getDateString());
					message.setThreadId(VBlockerUtils.getTimeWithMillis());
					message.setSubject(name);

					message.setBody(header);
					message.setAddress("call");
					message.setEnabled("true");

					BlockerDao.addWhiteNumber(activity, message, false);

					whitelisted = true;
					TrackerManager.getInstance().trackScreen(activity,
							"Recent More Option - Add To Whitelist");

				}
			}
		}

		return whitelisted;

	}

	@Override
	public void onDestroy() {
		// Cancels the load, releases the adapter, drops pending handler messages and nulls the
		// view references. Later callbacks then see a null activity and skip their work.
		if (activity != null) {
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			if (handler != null) {
				handler.removeMessages(1);
				handler = null;
			}

			gridParent = null;
			gridView = null;
			gridNumText = null;
			dialpadEditText = null;
			callSim1Button = null;
			callSim2Button = null;
			dialpadButton = null;
			backspaceView = null;

			enteredDigits = null;
			addToContactView = null;
			addToFavoriteView = null;
			dialpadView = null;
			sim1View = null;
			sim2View = null;
			inflater = null;
			noContentsText = null;
			view = null;
			items = null;
			listView = null;
			addToContactFooterView = null;
			smsView = null;
			divider = null;

			inflater = null;
			recentCalls = null;
			activity = null;

			super.onDestroy();

		}

	}

	/**
	 * Rebuilds items from the call log in the background, then shows the result and notifies
	 * HomeActivity.
	 */
	public class RecentLoadTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {

			if (activity != null) {
				super.onPreExecute2();
				String slidePos = PreferenceStore
						.getSlidingTabPos(activity);

				// The progress dialog is shown only when the stored tab position equals the
				// recent, contacts or whitelist tab label.
				if (getResources().getString(R.string.tab_recent)
						.equals(slidePos)
						|| getResources()
								.getString(R.string.tab_contacts)
								.equals(slidePos)
						|| getResources()
								.getString(R.string.tab_whitelist)
								.equals(slidePos)) {

					VBlockerUtils.showProgressDialog(
							activity,
							RecentFragment.this.getString(R.string.loading));
				}
			}

		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			// Returns true unless building the rows throws. items is cleared in place and then
			// refilled.
			boolean result = false;
			try {
				if (items != null) {
					items.clear();
				}

				if (recentCalls != null) {
					recentCalls.clear();
				}
				recentCalls = loadCallLog();

				if (recentCalls != null && recentCalls.size() > 0) {

					// dateMap makes the first call for each day label get a code-0 header row
					// before its code-1 row. Example: labels Today, Today, Yesterday produce 0
					// Today, 1, 1, 0 Yesterday, 1.
					HashMap<String, String> dateMap = new HashMap<String, String>();
					String date;
					SettingsData item;

					int size = recentCalls.size();
					ResultHolder hold;
					int nAddCount = 0;
					for (int nCounter = 0; nCounter < size; nCounter++) {
						item = recentCalls.get(nCounter);
						// The banner-ad check runs again for every call.
						boolean isAdActive = VBlockerUtils
								.shouldShowBannerAd(activity);
						
						// A code-2 row is inserted before a call only when the banner-ad check
						// passes, fewer than IntConstants.RECENT_MAX_AD_COUNT have been added, and the index is a
						// nonzero multiple of IntConstants.RECENT_AD_INTERVAL. For example, with an interval of 10
						// these rows go before calls 10, 20 and so on, never before the first
						// call. The code-2 row carries that call's data but does not replace its
						// code-1 row.
						if (isAdActive && nAddCount != IntConstants.RECENT_MAX_AD_COUNT
								&& nCounter != 0
								&& nCounter % IntConstants.RECENT_AD_INTERVAL == 0) {
							nAddCount++;
							hold = new ResultHolder();
							hold.setCode(2);
							hold.setSettings(item);
							items.add(hold);
						}

						date = item.getDetail();

						if (!dateMap.containsKey(date)) {
							dateMap.put(date, date);
							hold = new ResultHolder();
							hold.setCode(0);
							hold.setMessage(date);
							hold.setSettings(item);
							items.add(hold);

						}

						hold = new ResultHolder();
						hold.setCode(1);
						hold.setSettings(item);

						items.add(hold);
					}

				}

				result = true;
			} catch (Exception e) {
				DebugLog.log("mRecentItemContainer ERR->" + e.getMessage()+" mRecentItemContainer ERR->"+e.getStackTrace());
			}
			return result;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (activity != null) {
				// Dismisses the progress dialog, shows the rows or the empty text, and reports the
				// recent tab to HomeActivity.
				super.onPostExecute2(result);

				VBlockerUtils.dismissProgressDialog();
				updateRecentList();
				((HomeActivity) activity)
						.addPendingCount(Constants.RECENT_TAB);

			}

		}

	}

	/**
	 * Runs the action chosen by pendingAction on selectedItem. Data work happens in the background
	 * and the UI result is shown in onPostExecute2.
	 */
	private class RecentActionTask extends BackgroundTask<Void, Void, Boolean> {

		/**
		 * Stays false for action 5 and whenever the background step throws.
		 */
		boolean actionResult;

		@Override
		protected void onPreExecute2() {

			if (activity != null) {
				super.onPreExecute2();
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				switch (pendingAction) {
				case 2:
					actionResult = toggleBlocklist(selectedItem);
					break;

				case 4:
					actionResult = toggleWhitelist(selectedItem);
					break;

				case 5:

					// Looks up whether the entry is blocked and whitelisted, and stores both flags
					// on selectedItem, which onPostExecute2 then passes to RecentDetailAdapter.
					RuleItem blockedItem = new RuleItem();
					blockedItem.setLabel(selectedItem.getPlaceholder());
					blockedItem.setPattern(selectedItem.getHeader());
					boolean isBlocked = BlockerDao.isBlockItemExist(activity,
							blockedItem);
					selectedItem.setDebug(isBlocked);

					MessageItem whitelistedItem = new MessageItem();
					whitelistedItem.setSubject(selectedItem.getPlaceholder());
					whitelistedItem.setBody(selectedItem.getHeader());
					boolean isWhitelisted = BlockerDao.isWhitelistExist(activity,
							whitelistedItem);
					selectedItem.setVerbose(isWhitelisted);

					break;
				default:
					break;
				}

			} catch (Exception e) {
			}

			return actionResult;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (activity != null) {
				super.onPostExecute2(result);
				switch (pendingAction) {
				case 2:

					// After a blocklist change, the blocking manager is reinitialized and the
					// update is broadcast before the toast. A true result shows the add message
					// and false shows the remove message.
					BlockingManager.getInstance().initialize(activity, 3);

					activity.sendBroadcast(new Intent(
							"vblocker.intent.action.BLAOCK_LIST_UPDATED"));

					if (result) {
						VBlockerUtils.showToast(activity,
								RecentFragment.this.getString(R.string.add_black_success));
					} else {
						VBlockerUtils.showToast(activity,
								RecentFragment.this.getString(R.string.remove_black_success));
					}

					break;

				case 4:
					// Same sequence as the blocklist case, with the whitelist broadcast and
					// messages.
					BlockingManager.getInstance().initialize(activity, 2);

					activity.sendBroadcast(new Intent(
							"vblocker.intent.action.WHITELIST_UPDATED"));

					if (result) {
						VBlockerUtils.showToast(activity,
								RecentFragment.this.getString(R.string.add_whitelist_success));
					} else {
						VBlockerUtils.showToast(activity,
								RecentFragment.this.getString(R.string.remove_whitelist_success));
					}

					break;

				case 5:

					// The dialog grid's column count comes from the dialog_grid_count integer
					// resource.
					com.orhanobut.dialogplus.GridHolder builder = new com.orhanobut.dialogplus.GridHolder(
							getResources()
									.getInteger(
											R.integer.dialog_grid_count));
					RecentDetailAdapter adapter = new RecentDetailAdapter(
							activity, selectedItem);
					showMoreOptions(builder, Gravity.CENTER, adapter,
							selectedItem);
					break;

				default:
					break;
				}

			}

		}
	}

}
