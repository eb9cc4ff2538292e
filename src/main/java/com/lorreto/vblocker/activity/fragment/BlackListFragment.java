/*
 * Shows the user's block list as swipeable rows and lets them add, remove, toggle, sort and report
 * entries. LoadTask, AddTask, RemoveTask and FlagUpdateTask run on BackgroundTask, read and write
 * through BlockerDao, and share the fragment's blockList, adapter and activity fields. Each add or
 * remove ends by starting a fresh LoadTask, which rebuilds the list from the database, merges
 * stored series and word rules in as extra rows, sorts by date, inserts spacer rows and then
 * refreshes the UI. Adding starts from a source chooser that opens WordSeriesActivity tabs,
 * sometimes behind an interstitial ad shown on a counter, or from a manual-entry dialog. One
 * Dialog field is shared by every dialog, and onDestroy clears activity, which each task callback
 * checks before touching the UI.
 */
package com.lorreto.vblocker.activity.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.HistoryDetailActivity;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.activity.WordSeriesActivity;
import com.lorreto.vblocker.adapter.BlacklistAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.adapter.ContactSuggestionAdapter;
import com.lorreto.vblocker.model.KeyValue;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlackListFragment extends Fragment
{
	private Activity activity;
	/**
	 * Set by LoadTask to true when the database returned at least one block item and to false
	 * otherwise; the series and word rows added afterwards do not affect it. Read through
	 * isLoaded().
	 */
	boolean loaded=false;
	private View rootLayout;
	private View fragmentView;
	/**
	 * Which source the chooser picked: 1 call logs, 2 message logs, 3 contacts. openWordSeriesTab
	 * reads it, possibly only after an interstitial closes, so it must be set before
	 * showAdOrOpenTab runs; any other value, including the initial 0, opens nothing.
	 */
	private int addSourceType;
	/**
	 * Adapter position of the row whose remove action was tapped; RemoveTask looks the entry up
	 * again by this position when removeAllPending is false.
	 */
	private int selectedPosition;
	/**
	 * Only ever moves from 0 to 1, so the single retry in onAdFailedToLoad is available once per
	 * fragment instance, not once per ad.
	 */
	private int adFailCount;
	/**
	 * The one dialog on screen at a time: the source chooser, the manual-add dialog or the delete
	 * confirmation. Each builder dismisses and replaces the previous one, and buttonClickListener
	 * dismisses it when a source row is tapped.
	 */
	private Dialog dialog;
	/**
	 * Flipped on each sort tap; true sorts with RULE_NAME_ASC_COMPARATOR and false with
	 * RULE_NAME_DESC_COMPARATOR. It starts false, so the first tap applies the ascending
	 * comparator.
	 */
	private boolean sortDescending;
	/**
	 * Chooses in RemoveTask between deleting every shown row and deleting only the row at
	 * selectedPosition. Set true by removeAllNumbers and false by onRemoveClick; RemoveTask clears
	 * it after a successful run.
	 */
	private boolean removeAllPending;
	/**
	 * Reset at the start of every LoadTask background run and set when the series row
	 * (callEntryAdded) or word row is inserted, so one load adds each of these rows at most once.
	 */
	private boolean callEntryAdded=false;
	private boolean wordEntryAdded=false;
	
	private Button addNewButton;
	private Button addButton;
	private Button removeButton;
	private Button sortButton;

	private LinearLayout buttonLayout;
	private LinearLayout unknownLayout;
	private LinearLayout callLogsLayout;
	private LinearLayout messageLogsLayout;
	private LinearLayout contactLayout;
	private LinearLayout manualLayout;
	private LinearLayout wordSeriesLayout;
	private ListView listView;
	private BlacklistAdapter adapter;
	private TextView noContentsTextView;
	private RelativeLayout addCenterButton;

	/**
	 * Rows currently shown: database items in reversed order plus optional series, word and spacer
	 * rows, sorted by date. LoadTask replaces the list on a worker thread and updateListView hands
	 * it to the adapter.
	 */
	private ArrayList<RuleItem> blockList;
	/**
	 * Each task field holds the latest task of its kind; the start methods cancel it before
	 * starting a new one, and onDestroy cancels what is left.
	 */
	private LoadTask loadTask;
	private AddTask addTask;
	private RemoveTask removeTask;

	private InterstitialAd interstitialAd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent container nothing is inflated; initViews later finds its views through
		// the activity's view hierarchy rather than through fragmentView.
		if(container == null) 
		{
			return null;
		}
		else
		{
			fragmentView=inflater.inflate(R.layout.blacklist_layout, container, false);
			return fragmentView;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept for tasks and listeners; onDestroy sets it to null, and every task callback skips
		// its UI work once it is null.
		this.activity=activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		TrackerManager.getInstance().trackScreen(activity, "Home - Blacklist Tab launched");
		initViews();
		// The initial load sets the quiet-reload flag to false. Later reloads from adds, removes and
		// results set it to true.
		AppState.getInstance().setQuietReload(false);
		startLoadTask();
	}

	/**
	 * Must run before startLoadTask, because updateListView and applyTheme use the views found
	 * here; the interstitial also starts loading now so it may be ready when a source is picked.
	 */
	private void initViews()
	{
		buttonLayout=(LinearLayout)getActivity().findViewById(R.id.button_layout);
		listView=(ListView)getActivity().findViewById(R.id.blacklist_view);
		listView.setOnItemClickListener(itemClickListener);
		noContentsTextView=(TextView)getActivity().findViewById(R.id.blacklist_fragment_no_contents_textview);
		addCenterButton=(RelativeLayout)getActivity().findViewById(R.id.add_button_center);
		addButton=(Button)getActivity().findViewById(R.id.add_button);
		addNewButton=(Button)getActivity().findViewById(R.id.add_button_new);
		removeButton=(Button)getActivity().findViewById(R.id.remove_button);
		sortButton=(Button)getActivity().findViewById(R.id.black_list_sort_button);

		addCenterButton.setOnClickListener(buttonClickListener);
		addNewButton.setOnClickListener(buttonClickListener);
		addButton.setOnClickListener(buttonClickListener);
		removeButton.setOnClickListener(buttonClickListener);
		sortButton.setOnClickListener(buttonClickListener);

		setHistoryClickListener();
		loadInterstitialAd();
	}
	
	/**
	 * Tapping a row opens HistoryDetailActivity with that row's RuleItem as the block_item extra;
	 * before an adapter exists the tap does nothing.
	 */
	private void setHistoryClickListener()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				if(adapter!=null)
				{
					Intent intent=new Intent(activity,HistoryDetailActivity.class);
					intent.putExtra("block_item", adapter.getEntry(position));
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Redraws the current rows without reloading from the database; does nothing after onDestroy
	 * or before the first non-empty load has created the adapter.
	 */
	public void refreshAdapter()
	{
		if(activity!=null && adapter!=null)
			adapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			if(adapter!=null)
			{
				RuleItem item=adapter.getEntry(position);
				
				if(item.isSelected())
					item.setSelected(false);
				else
					item.setSelected(true);
				
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Applied on every resume rather than once, so a theme changed in another screen shows
		// when the user returns.
		applyTheme();
	}

	/**
	 * Reload entry point for callers outside the fragment: marks the reload quiet, then starts a
	 * fresh LoadTask, which cancels any load still running.
	 */
	public void reloadBlockList()
	{
		AppState.getInstance().setQuietReload(true);
		startLoadTask();
	}

	/**
	 * Row actions from BlacklistAdapter. The toggles change the in-memory RuleItem and redraw at
	 * once, then persist the new flag on a FlagUpdateTask.
	 */
	BlacklistAdapter.OnBlacklistActionListener actionListener = new BlacklistAdapter.OnBlacklistActionListener()
	{
		@Override
		public void onCallClick(int position,RuleItem item)
		{
			RuleItem callItem=adapter.getEntry(position);
			
			// The flag is passed as the string TRUE or FALSE; FlagUpdateTask then writes the
			// entry's isBlockCalls value for its pattern.
			if(callItem.isBlockCalls())
			{
				callItem.setCallFlag("FALSE");
				TrackerManager.getInstance().trackScreen(activity, "Blacklist number Call disabled");
			}
			else
			{
				callItem.setCallFlag("TRUE");
				TrackerManager.getInstance().trackScreen(activity, "Blacklist number Call enabled");
			}
			
			// true makes FlagUpdateTask call updateCallBlockStatus; the SMS toggle passes false to
			// get updateSmsBlockStatus.
			FlagUpdateTask flagUpdateTask=new FlagUpdateTask(callItem,true);
			flagUpdateTask.execute2();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onSmsClick(int position,RuleItem item)
		{
			// With the pro version on and another app set as the default SMS app, the flag is left
			// unchanged and the user is asked to make this app the default. A null default package
			// falls through to the toggle.
			if(BlockerApplication.isProEnabled() && Telephony.Sms.getDefaultSmsPackage(activity)!=null && !Telephony.Sms.getDefaultSmsPackage(activity).equals(activity.getPackageName()))
			{
				showDefaultSmsDialog();
			}
			else
			{
				RuleItem smsItem=adapter.getEntry(position);

				if(smsItem.isBlockSms())
				{
					smsItem.setSmsFlag("FALSE");
					TrackerManager.getInstance().trackScreen(activity, "Blacklist number SMS disabled");
				}
				else
				{
					smsItem.setSmsFlag("TRUE");
					TrackerManager.getInstance().trackScreen(activity, "Blacklist number SMS enabled");
				}
				new FlagUpdateTask(smsItem, false).execute2();
				
				// getChildAt counts only visible rows, so the adapter position is shifted by the
				// first visible position: position 12 with row 10 at the top is child 2. The swipe
				// row is then closed without animation.
				SwipeLayout layout=(SwipeLayout)listView.getChildAt(position - listView.getFirstVisiblePosition());
				layout.close(false);
				
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onRenameClick(int position, RuleItem item)
		{
		}

		@Override
		public void onRemoveClick(int position, RuleItem item)
		{
			// Stored for RemoveTask, which reads the entry at this position on its worker thread;
			// removeAllPending is cleared so a cancelled remove-all cannot turn this into a full
			// delete.
			selectedPosition=position;
			removeAllPending=false;
			RuleItem entry=adapter.getEntry(position);
			entry.setSelected(true);
			
			// With confirmation turned on, the delete waits for OK in showDeleteConfirmDialog;
			// otherwise RemoveTask starts at once.
			if(PreferenceStore.isConfirmDialog(activity))
			{
			 showDeleteConfirmDialog(getString(R.string.confirmation) , getString(R.string.delete_block_number) , getString(R.string.ok) , getString(R.string.cancel) , false);
			}
			else
			{
				startRemoveTask();
			}
		}
		
		@Override
		public void onEditClick(int position, RuleItem item)
		{
			// Opens the series/word tab with request code 506 whatever row was tapped;
			// onActivityResult handles the result like any other add.
			Intent intent=new Intent(activity,WordSeriesActivity.class);
			intent.putExtra("add_number_series_word_tab", true);
			startActivityForResult(intent,506);
		}

		@Override
		public void onSpamClick(int position, RuleItem item)
		{
			// Only a non-empty pattern and a non-empty label are copied into the SpamItem before
			// ReportSpamActivity is started with it.
			SpamItem spamItem=new SpamItem();
			
			String number=item.getPattern();
			String name=item.getLabel();
			
			if(!TextUtils.isEmpty(number))
				spamItem.setSpamNumber(number);
			
			if(!TextUtils.isEmpty(name))
				spamItem.setSpamTitle(name);
			
			Intent intent=new Intent(activity,ReportSpamActivity.class);
			intent.putExtra("spam_item", spamItem);
			activity.startActivity(intent);
		}
	};

	/**
	 * The root view is looked up once and cached; the four action buttons then get the same themed
	 * drawable and text style from ThemeManager.
	 */
	private void applyTheme()
	{
		if(rootLayout==null)
		{
			rootLayout=(RelativeLayout)getActivity().findViewById(R.id.rootview);
		}

		rootLayout.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(activity,-1));
		addNewButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity,-1));
		addNewButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity,-1));
		addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity,-1));
		addButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity,-1));
		removeButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity,-1));
		removeButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity,-1));
		sortButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity,-1));
		sortButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity,-1));
	}

	/**
	 * Runs on the UI thread after each load. A non-empty list creates the adapter once, wiring
	 * actionListener, and reuses it after that, though setAdapter is still called each time. An
	 * empty list hides the list and shows the no-contents text and the centred add button. The
	 * remove button is hidden in both cases.
	 */
	private void updateListView()
	{
		if(blockList!=null && blockList.size()>0)
		{
			if(adapter==null)
			{
				adapter=new BlacklistAdapter(activity);
				adapter.setOnBlacklistActionListener(actionListener);
			}
			
			adapter.setItems(blockList);
			listView.setAdapter(adapter);
			noContentsTextView.setVisibility(View.GONE);
			addCenterButton.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
		}
		else
		{
			noContentsTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			removeButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addCenterButton.setVisibility(View.VISIBLE);
		}

		// The bottom button bar is made visible after every load, with or without rows.
		buttonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Re-checks that some other package is the default SMS app, so a call made while this app is
	 * already the default shows nothing. Any exception while building the dialog is printed and
	 * swallowed.
	 */
	private void showDefaultSmsDialog()
	{
		try
		{
			if(activity!=null && Telephony.Sms.getDefaultSmsPackage(activity)!=null && !Telephony.Sms.getDefaultSmsPackage(activity).equals(activity.getPackageName()))
			{
				ContextThemeWrapper wrappedContext;

				// Uses the Holo dialog theme from Honeycomb on and the older light theme below it.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				{
					wrappedContext= new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
				}
				else
				{
					wrappedContext= new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
				}

				AlertDialog.Builder builder=new AlertDialog.Builder(wrappedContext);
				builder.setTitle(R.string.not_default_app);
				builder.setMessage(R.string.not_default_app_message);
				builder.setNegativeButton(android.R.string.cancel,null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@TargetApi(19)
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// Asks the system to make this package the default SMS app. The result
						// returns to onActivityResult with request code 601, and on RESULT_OK it
						// reloads the list like any other result.
						Intent intent=new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,activity.getPackageName());
						startActivityForResult(intent,601);
					}
				});
				builder.show();
			}
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a fresh InterstitialAd on each call and replaces the previous one. When fullscreen
	 * ads are off or there is no network, it returns after setting the ad unit, without loading an
	 * ad or attaching a listener. It is called again after an ad closes and after a failed show
	 * attempt, so a new ad can be ready for the next pick.
	 */
	private void loadInterstitialAd()
	{
		if(activity!=null)
		{
			interstitialAd=new InterstitialAd(activity);
			interstitialAd.setAdUnitId(AdsProvider.getInterstitial1Id(activity));
			
			if(!VBlockerUtils.shouldShowFullscreenAd(activity))
			{
				return;
			}
			
			if(!VBlockerUtils.isNetworkConnected(activity))
			{
				return;
			}
			
			AdRequest adRequest=VBlockerUtils.buildAdRequest();
			// The listener is attached right after loadAd; its callbacks drive the single retry
			// and open the pending tab once the ad is closed.
			interstitialAd.loadAd(adRequest);

			interstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					super.onAdFailedToLoad(errorCode);
					DebugLog.log("onAdFailedToLoad");

					// adFailCount starts at 0, so the first failure retries once and sets it to 1,
					// and a second failure stops retrying. The onAdLoaded() override also sets it to 1, so
					// a failure after any successful load is not retried.
					if(1!=adFailCount)
					{
						loadInterstitialAd();
						adFailCount++;
					}
				}

				@Override
				public void onAdOpened()
				{
					DebugLog.log("onAdOpened");
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded()
				{
					DebugLog.log("onAdLoaded");
					super.onAdLoaded();
					adFailCount=1;
				}

				@Override
				public void onAdClosed()
				{
					DebugLog.log("onAdClosed");

					// The tab the user picked was held back while the ad was shown, so it opens
					// now, and a new interstitial is requested for the next pick.
					if(activity!=null)
					{
						openWordSeriesTab();
						loadInterstitialAd();
					}
				}
			});
		}
	}
	
	/**
	 * Handles the add buttons, the sort button and the rows of the source chooser. A tap on a
	 * source row dismisses the shared dialog, which at that moment holds the chooser.
	 */
	private View.OnClickListener buttonClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both flags are reset on every click, so only the unknown-source branch leaves the
			// unknownNumbersOnly set.
			AppState.getInstance().setUnknownNumbersOnly(false);
			AppState.getInstance().setAddToWhitelist(false);

			switch(v.getId()) 
			{
			case R.id.unknown_layout:
				// Unknown-number adds use request code 102, the same code as call logs.
				AppState.getInstance().setUnknownNumbersOnly(true);
				AppState.getInstance().setAddToWhitelist(false);
				dialog.dismiss();
				TrackerManager.getInstance().trackScreen(activity, "Number added from Unknown");
				Intent intentUnknown=new Intent(activity,WordSeriesActivity.class);
				intentUnknown.putExtra("add_number_unknown_tab", true);
				startActivityForResult(intentUnknown,102);
				break;

			case R.id.call_logs_layout:
				dialog.dismiss();
				// The source type is stored before showAdOrOpenTab because, when an ad is shown,
				// the tab opens only later from onAdClosed.
				addSourceType=1;
				showAdOrOpenTab();
				break;

			case R.id.message_logs_layout:
				dialog.dismiss();
				addSourceType=2;
				showAdOrOpenTab();
				break;

			case R.id.contact_layout:
				dialog.dismiss();
				addSourceType=3;
				showAdOrOpenTab();
				break;

			case R.id.manually_layout:
				dialog.dismiss();
				// Manual entry skips the ad logic and goes straight to the number dialog.
				showManualAddDialog(getString(R.string.manually) ,getString(R.string.add_number), getString(R.string.ok) , getString(R.string.cancel) , false);
				break;

			case R.id.word_series_layout:
				dialog.dismiss();
				Intent intent=new Intent(activity,WordSeriesActivity.class);
				intent.putExtra("add_number_series_word_tab", true);
				startActivityForResult(intent,506);
				break;

			// All three add buttons open the same chooser.
			case R.id.add_button_center:
				showSourceChooserDialog(getString(R.string.add_contacts_from) , null, getString(R.string.ok) , getString(R.string.cancel) , false);
				break;

			case R.id.add_button_new:
				showSourceChooserDialog(getString(R.string.add_contacts_from) , null, getString(R.string.ok) , getString(R.string.cancel) , false);
				break;

			case R.id.add_button:
				showSourceChooserDialog(getString(R.string.add_contacts_from) , null, getString(R.string.ok) , getString(R.string.cancel) , false);
				break;

			case R.id.remove_button:
				removeAllNumbers();
				break;

			case R.id.black_list_sort_button:
				// Each tap flips the order and re-sorts the shown rows in place, then the list
				// jumps to the top so the first entry in the new order is visible.
				sortDescending=sortDescending?false:true;
				
				if(sortDescending)
				{
					sortList(VBlockerUtils.RULE_NAME_ASC_COMPARATOR);
					sortButton.setText(getString(R.string.sort_z_a));
				}
				else
				{
					sortList(VBlockerUtils.RULE_NAME_DESC_COMPARATOR);
					sortButton.setText(getString(R.string.sort_a_z));
				}

				scrollToTop();
				break;
			}
		}
	};

	/**
	 * Sorts only the rows on screen and leaves the database untouched; the next LoadTask sorts by
	 * date again. Any exception from the comparator or the adapter is ignored.
	 */
	private void sortList(Comparator<RuleItem> comparator)
	{
		if(blockList!=null && blockList.size()>0)
		{
			try 
			{
				Collections.sort(blockList,comparator);
				adapter.notifyDataSetChanged();
			} 
			catch (Exception e) 
			{
				
			}
		}
	}
	
	private void scrollToTop()
	{
		if(listView!=null)
			listView.setSelection(0);
	}
	
	/**
	 * Does nothing when the list is empty. removeAllPending is set before the confirmation, so
	 * cancelling the dialog leaves it true until onRemoveClick clears it or a RemoveTask runs.
	 */
	public void removeAllNumbers()
	{
		if(activity!=null && blockList!=null && blockList.size()>0)
		{
			removeAllPending=true;
			
			if(PreferenceStore.isConfirmDialog(activity))
			{
			   showDeleteConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_all_block_number), getString(R.string.ok) , getString(R.string.cancel) , false);
			}
			else
			{
				startRemoveTask();
			}
		}
	}

	/**
	 * Decides whether picking a source first shows an interstitial. Ads are considered only with
	 * fullscreen ads enabled, a network connection and a non-empty ad unit id; otherwise the tab
	 * opens at once. While the stored app counter differs from the configured count it is
	 * incremented and the tab opens; when they match, a loaded ad is shown and the counter reset
	 * to 1. With a count of 3 and the counter at 1, two picks raise it to 3 and the third shows
	 * the ad.
	 */
	private void showAdOrOpenTab()
	{
		if(activity!=null && VBlockerUtils.shouldShowFullscreenAd(activity))
		{
			if(VBlockerUtils.isNetworkConnected(activity) && (!TextUtils.isEmpty(AdsProvider.getInterstitial1Id(activity))))
			{
				if(AdsProvider.getInterstitial2Count(activity)==AdsProvider.getInterstitial2AppCounter(activity))
				{
					if(interstitialAd!=null && interstitialAd.isLoaded())
					{
						AdsProvider.setInterstitial2AppCounter(activity,1);
						// The tab is not opened here; onAdClosed opens it once the ad is
						// dismissed.
						interstitialAd.show();
					}
					else
					{
						// No ad is ready, so the tab opens now and another ad starts loading; the
						// counter still equals the count, so the next pick tries to show an ad
						// again.
						openWordSeriesTab();
						loadInterstitialAd();
					}
				}
				else
				{
					AdsProvider.setInterstitial2AppCounter(activity,(AdsProvider.getInterstitial2AppCounter(activity)+1));
					openWordSeriesTab();
				}
			}
			else
			{
				openWordSeriesTab();
			}
		}
		else
		{
			openWordSeriesTab();
		}
	}

	/**
	 * Maps addSourceType to a WordSeriesActivity tab and a request code: call logs and contacts
	 * both use 102, message logs use 104. onActivityResult reloads for any code with RESULT_OK, so
	 * the code only picks the tracking label.
	 */
	private void openWordSeriesTab()
	{
		if(addSourceType==1)
		{
			Intent intent=new Intent(activity,WordSeriesActivity.class);
			intent.putExtra("add_number_call_tab", true);
			startActivityForResult(intent,102);
		}
		else if(addSourceType==2)
		{
			Intent intent=new Intent(activity,WordSeriesActivity.class);
			intent.putExtra("add_number_sms_tab", true);
			startActivityForResult(intent,104);
		}
		else if(addSourceType==3)
		{
			Intent intent=new Intent(activity,WordSeriesActivity.class);
			intent.putExtra("add_number_contacts_tab", true);
			startActivityForResult(intent,102);
		}
	}

	/**
	 * Cancels the previous RemoveTask first so only one is held; the new task reads
	 * removeAllPending and selectedPosition when it runs, not when it was requested.
	 */
	private void startRemoveTask()
	{
		if(removeTask!=null)
		{
			removeTask.cancel2(true);
			removeTask=null;
		}

		removeTask=new RemoveTask();
		removeTask.execute2();
	}

	/**
	 * Any RESULT_OK result, including codes not listed here such as 601, reloads the list and
	 * re-initialises the settings store with 3. The request code only sets the quiet-reload flag
	 * and the tracking label, and cancelled results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode==Activity.RESULT_OK)
		{
			if(requestCode==102)
			{
				AppState.getInstance().setQuietReload(true);
				TrackerManager.getInstance().trackScreen(activity, "Number added from Call Logs");
			}
			else if(requestCode==103)
			{
				AppState.getInstance().setQuietReload(true);
				TrackerManager.getInstance().trackScreen(activity, "Number added from Contacts");
			}
			else if(requestCode==104)
			{
				AppState.getInstance().setQuietReload(true);
				TrackerManager.getInstance().trackScreen(activity, "Number added from SMS Logs");
			}
			else if(requestCode==506)
			{
				AppState.getInstance().setQuietReload(true);
				TrackerManager.getInstance().trackScreen(activity, "Number added from Series/Word");
			}

			startLoadTask();
			BlockageService.getSettingsStore().initialize(activity, 3);
		}
	}

	/**
	 * True after the last load found database rows; see LoadTask.
	 */
	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Builds the source chooser as a translucent full-screen Dialog from a custom layout. The six
	 * source rows are kept in fields and share buttonClickListener, which routes by view id; OK
	 * and Cancel only dismiss the dialog, and a touch outside does not cancel it.
	 */
	private void showSourceChooserDialog(String title, String message, String positiveButtonText, String negativeButtonText, boolean singleButton)
	{
		LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.blacklist_custom_dialog, null);

		RelativeLayout titleBarLayout=(RelativeLayout)dialogView.findViewById(R.id.title_bar_view);
		View contentsLayout=dialogView.findViewById(R.id.contents_view);
		contentsLayout.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));
		TextView titleTextView=(TextView)dialogView.findViewById(R.id.title_textview);

		unknownLayout=(LinearLayout)dialogView.findViewById(R.id.unknown_layout);
		callLogsLayout=(LinearLayout)dialogView.findViewById(R.id.call_logs_layout);
		messageLogsLayout=(LinearLayout)dialogView.findViewById(R.id.message_logs_layout);
		contactLayout=(LinearLayout)dialogView.findViewById(R.id.contact_layout);
		manualLayout=(LinearLayout)dialogView.findViewById(R.id.manually_layout);
		wordSeriesLayout=(LinearLayout)dialogView.findViewById(R.id.word_series_layout);

		unknownLayout.setOnClickListener(buttonClickListener);
		callLogsLayout.setOnClickListener(buttonClickListener);
		contactLayout.setOnClickListener(buttonClickListener);
		manualLayout.setOnClickListener(buttonClickListener);
		messageLogsLayout.setOnClickListener(buttonClickListener);
		wordSeriesLayout.setOnClickListener(buttonClickListener);

		Button okButton=(Button)dialogView.findViewById(R.id.ok_button);
		Button cancelButton=(Button)dialogView.findViewById(R.id.cancel_button);

		// The previous dialog is dismissed before the field is replaced, so an earlier dialog does
		// not stay on screen underneath.
		if(dialog!=null)
		{
			dialog.dismiss();
			dialog=null;
		}

		dialog=new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		

		if(singleButton)
		{
			okButton.setText(positiveButtonText);
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setText(positiveButtonText);
			cancelButton.setText(negativeButtonText);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows a dialog with a number field that takes contact suggestions and comma tokens;
	 * suggestions are switched off through a static setter before the adapter is attached.
	 */
	private void showManualAddDialog(String title, String message, String positiveButtonText, String negativeButtonText, boolean singleButton)
	{
		LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView=inflater.inflate(R.layout.custom_dialog_view, null);

		RelativeLayout titleBarLayout=(RelativeLayout)dialogView.findViewById(R.id.title_bar_view);
		View contentsLayout=dialogView.findViewById(R.id.contents_view);
		contentsLayout.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));
		
		Button okButton=(Button)dialogView.findViewById(R.id.ok_button);
		Button cancelButton=(Button)dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		
		TextView titleTextView=(TextView)dialogView.findViewById(R.id.title_textview);
		TextView messageTextView=(TextView)dialogView.findViewById(R.id.message_textview);

		final MultiAutoCompleteTextView numberEditText=(MultiAutoCompleteTextView)dialogView.findViewById(R.id.number_edittext);
		ContactSuggestionAdapter adapter=new ContactSuggestionAdapter(activity);
		ContactSuggestionAdapter.setSuggestionsEnabled(false);
		numberEditText.setAdapter(adapter);
		numberEditText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		if(dialog!=null)
		{
			dialog.dismiss();
			dialog=null;
		}

		dialog=new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if(singleButton)
		{
			okButton.setText(positiveButtonText);
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setText(positiveButtonText);
			cancelButton.setText(negativeButtonText);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TrackerManager.getInstance().trackScreen(activity, "Number added from Manual");
				// The whole field text is used as one pattern, commas included. An empty field
				// adds nothing and leaves the dialog open.
				String number=numberEditText.getText().toString();
				String name=BlockerApplication.getUnknownString();

				if(!TextUtils.isEmpty(number))
				{
					// When the number matches a contact, that contact's name becomes the label;
					// otherwise the app's unknown string stays.
					KeyValue contactItem=BlockingManager.getInstance().getContactItem(activity, number);
					
					if(contactItem!=null)
					{
						name=contactItem.getValue();
					}

					final RuleItem item=new RuleItem();
					// Category gets the date string and target the time with milliseconds, the
					// same fields LoadTask fills for the series and word rows; the description
					// call marks this as a number entry.
					item.setCategory(VBlockerUtils.getDateString());
					item.setTarget(VBlockerUtils.getTimeWithMillis());
					item.setLabel(name);
					item.setPattern(number);
					item.setDescription("call");
					VBlockerUtils.markEntrySelected(activity,item);
					// The dialog closes after the task has started; AddTask reloads the list once
					// the insert finishes.
					startAddTask(item);
					dialog.dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Cancels any running LoadTask before starting a new one, so loadTask always holds the load
	 * started last.
	 */
	private void startLoadTask()
	{
		if(loadTask!=null)
		{
			loadTask.cancel2(true);
			loadTask=null;
		}

		loadTask=new LoadTask();
		loadTask.execute2();
	}

	/**
	 * Moves updateListView onto the UI thread by way of a short-lived worker thread. activity is
	 * checked before posting and again inside the Runnable, since onDestroy may clear it in
	 * between, and any exception from updateListView is swallowed.
	 */
	private void refreshListOnUi()
	{
		new Thread()
		{
			public void run()
			{
				if(activity!=null)
					getActivity().runOnUiThread(new Runnable()
				{
					public void run() 
					{
						if(activity!=null)
						{
							try
							{
								updateListView();
							}
							catch(Exception e)
							{

							}
						}
					}
				});
			};
		}.start();
	}
	
	// Inserts placeholder entries (priority 1) into the list at fixed intervals.
	private void insertSpacers()
	{
		// Runs only when banner ads are shown and the list has rows; LoadTask calls it after the
		// date sort, so spacer positions count rows in sorted order.
		if(VBlockerUtils.shouldShowBannerAd(activity) && blockList!=null && blockList.size()>0)
		{
			int index=0;
			
			for(int i=0 ; i<IntConstants.BLACKLIST_AD_COUNT ; i++)
			{
				RuleItem item=new RuleItem();
				item.setPriority(1);
				// Each spacer index adds the interval plus one slot for the spacer already
				// inserted, so every spacer has IntConstants.BLACKLIST_AD_INTERVAL real rows before it. With an
				// interval of 5 the spacers land at 5, 11 and 17. An index at or past the current
				// size is skipped, and later indexes can only be larger, so no further spacers are
				// inserted after that.
				index=index + (i==0?0:1) + IntConstants.BLACKLIST_AD_INTERVAL;
				
				if(index<blockList.size())
				{
					blockList.add(index, item);
				}
			}
		}
	}

	private void startAddTask(RuleItem item)
	{
		if(addTask!=null)
		{
			addTask.cancel2(true);
			addTask=null;
		}

		addTask=new AddTask(item);
		addTask.execute2();
	}

	/**
	 * Confirmation for both single and full removal: the caller has already set removeAllPending
	 * and selectedPosition, and OK only dismisses the dialog and starts RemoveTask. The layout's
	 * number row is hidden.
	 */
	private void showDeleteConfirmDialog(String title, String message, String positiveButtonText, String negativeButtonText, boolean singleButton)
	{
		LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.delete_custom_dialog_view, null);
		RelativeLayout titleBarLayout=(RelativeLayout)view.findViewById(R.id.title_bar_view);
		View contentsLayout=view.findViewById(R.id.contents_view);
		contentsLayout.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));

		Button okButton=(Button)view.findViewById(R.id.ok_button);
		Button cancelButton=(Button)view.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(activity,ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		
		TextView titleTextView=(TextView)view.findViewById(R.id.title_textview);
		TextView messageTextView=(TextView)view.findViewById(R.id.message_textview);
		RelativeLayout numberLayout=(RelativeLayout)view.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);

		if(dialog!=null)
		{
			dialog.dismiss();
			dialog=null;
		}

		dialog=new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if(singleButton)
		{
			okButton.setText(positiveButtonText);
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setText(positiveButtonText);
			cancelButton.setText(negativeButtonText);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				startRemoveTask();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Cancels the add, load and remove tasks, closes the shared dialog, releases the adapter and
	 * clears the view references and activity. With activity null, any task callback still
	 * delivered skips its UI work.
	 */
	@Override
	public void onDestroy()
	{
		if(activity!=null)
		{
			if(addTask!=null)
			{
				addTask.cancel2(true);
				addTask=null;
			}

			if(loadTask!=null)
			{
				loadTask.cancel2(true);
				loadTask=null;
			}

			if(dialog!=null)
			{
				dialog.dismiss();
				dialog=null;
			}

			if(removeTask!=null)
			{
				removeTask.cancel2(true);
				removeTask=null;
			}

			if(adapter!=null)
			{
				adapter.release();
				adapter=null;
			}

			sortButton=null;
			unknownLayout=null;
			buttonLayout=null;
			noContentsTextView=null;
			addButton=null;
			addCenterButton=null;
			adapter=null;
			removeButton=null;
			listView=null;
			callLogsLayout=null;
			messageLogsLayout=null;
			contactLayout=null;
			manualLayout=null;
			wordSeriesLayout=null;
			fragmentView=null;
			activity=null;
			super.onDestroy();
		}
	}

	/**
	 * Rebuilds blockList from the database and preferences. The pre-step shows a progress dialog
	 * except for first-time users and shows a toast when the service is off; the post-step closes
	 * the progress dialog and refreshes the list on the UI thread.
	 */
	public class LoadTask extends BackgroundTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();
			
			if(activity!=null)
			{
				if(!PreferenceStore.isFirstUser(activity))
				{
					VBlockerUtils.showProgressDialog(activity, getString(R.string.loading));
				}
				
				if(!PreferenceStore.isServiceStatus(activity))
				{
					VBlockerUtils.showToast(activity, getString(R.string.service_off));
				}
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				// blockList is replaced on the worker thread, and the database order is reversed
				// before the extra rows are added.
				blockList=BlockerDao.getBlockItems(activity);
				
				callEntryAdded=false;
				wordEntryAdded=false;
				
				if(blockList!=null && blockList.size()>0)
				{
					loaded=true;
					Collections.reverse(blockList);
				}
				else
				{
					loaded=false;
				}

				// Series and word rules are read from preferences, not from the item table; each
				// non-empty string becomes one synthetic row described as series or word.
				String series=PreferenceStore.getSeriesString(activity);
				String word=PreferenceStore.getWordString(activity);

				final RuleItem seriesItem;
				final RuleItem wordItem;

				if(!TextUtils.isEmpty(series))
				{
					VBlockerUtils.splitByComma(series);
					seriesItem=new RuleItem();
					seriesItem.setLabel(series);
					
					String dateTime=PreferenceStore.getSeriesDate(activity);
					
					if(!TextUtils.isEmpty(dateTime))
					{
						// The stored value holds date and time joined by #####; a value that does
						// not split into exactly two parts, or an empty value, falls back to the
						// current date and time. With two parts, the first becomes the category
						// and the second the target.
						String[] datetimes=dateTime.split("#####");

						if(datetimes!=null & datetimes.length==2)
						{
							seriesItem.setCategory(datetimes[0]);
							seriesItem.setTarget(datetimes[1]);
						}
						else
						{
							seriesItem.setCategory(VBlockerUtils.getDateString());
							seriesItem.setTarget(VBlockerUtils.getTimeWithMillis());
						}
					}
					else
					{
						seriesItem.setCategory(VBlockerUtils.getDateString());
						seriesItem.setTarget(VBlockerUtils.getTimeWithMillis());
					}
					
					seriesItem.setLabel(series);
					seriesItem.setDescription("series");
					// The count is the number of unread entries blocked for this reason, stored as
					// a string.
					seriesItem.setCount(String.valueOf(BlockerDao.countUnreadByBlockReason(activity, "series")));

					// The last block time for this reason goes into url; with no blocks yet, the
					// row's own date and time joined by a space are used.
					String url=BlockerDao.getLastBlockDatetimeByReason(activity, "series");

					if(!TextUtils.isEmpty(url))
					{
						seriesItem.setUrl(url);
					}
					else
					{
						seriesItem.setUrl(seriesItem.getCategory() + " " + seriesItem.getTarget());
					}
				}
				else
				{
					seriesItem=null;
				}

				if(!TextUtils.isEmpty(word))
				{
					if(blockList==null)
					{
						blockList=new ArrayList<RuleItem>();
					}

					VBlockerUtils.splitByComma(word);
					wordItem=new RuleItem();
					
					String dateTime=PreferenceStore.getWordDate(activity);
					
					if(!TextUtils.isEmpty(dateTime))
					{
						String[] datetimes=dateTime.split("#####");

						if(datetimes!=null & datetimes.length==2)
						{
							wordItem.setCategory(datetimes[0]);
							wordItem.setTarget(datetimes[1]);
						}
						else
						{
							wordItem.setCategory(VBlockerUtils.getDateString());
							wordItem.setTarget(VBlockerUtils.getTimeWithMillis());
						}
					}
					else
					{
						wordItem.setCategory(VBlockerUtils.getDateString());
						wordItem.setTarget(VBlockerUtils.getTimeWithMillis());
					}
					
					wordItem.setLabel(word);
					wordItem.setLabel(word);
					wordItem.setDescription("word");
					wordItem.setCount(String.valueOf(BlockerDao.countUnreadByBlockReason(activity, "word")));

					String url=BlockerDao.getLastBlockDatetimeByReason(activity, "word");

					if(!TextUtils.isEmpty(url))
					{
						wordItem.setUrl(url);
					}
					else
					{
						wordItem.setUrl(wordItem.getCategory() + " " + wordItem.getTarget());
					}
				}
				else
				{
					wordItem=null;
				}

				if(blockList==null)
				{
					blockList=new ArrayList<RuleItem>();
				}

				// The series row goes first and the word row second, or first when there is no
				// series row, but the date sort below decides where they end up.
				if(!callEntryAdded && seriesItem!=null)
				{
					callEntryAdded=true;
					blockList.add(0,seriesItem);
				}

				if(!wordEntryAdded && wordItem!=null)
				{
					wordEntryAdded=true;
					
					if(seriesItem!=null)
					{
						blockList.add(1,wordItem);
					}
					else
					{
						blockList.add(0,wordItem);
					}
				}

				// Sorting comes before insertSpacers so the comparator does not move the spacer
				// rows away from their fixed positions.
				Collections.sort(blockList,VBlockerUtils.RULE_DATE_DESC_COMPARATOR);
				insertSpacers();
			}
			catch(Exception e)
			{
				// A failure returns false, but onPostExecute2 ignores the result and still
				// refreshes the list with whatever blockList holds.
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute2(Boolean result) 
		{
			if(activity!=null)
			{
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				refreshListOnUi();
			}
		}
	}

	/**
	 * Inserts one RuleItem through BlockerDao. After it finishes, BlockingManager is
	 * re-initialised with 3, the reload is marked quiet and a new LoadTask starts, whether the
	 * insert succeeded or not.
	 */
	public class AddTask extends BackgroundTask<Void, Void, Boolean>
	{
		private RuleItem item;

		public AddTask(RuleItem adapter)
		{
			item=adapter;
		}

		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();
			
			if(activity!=null)
			{
				VBlockerUtils.showProgressDialog(activity, getString(R.string.loading));
				TrackerManager.getInstance().trackScreen(activity, "Blacklist number added");
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				BlockerDao.addBlockItem(activity, item);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute2(Boolean result)
		{
			if(activity!=null)
			{
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				BlockingManager.getInstance().initialize(activity, 3);
				AppState.getInstance().setQuietReload(true);
				startLoadTask();
			}
		}
	}

	/**
	 * Deletes either the row at selectedPosition or every row in blockList, as removeAllPending
	 * decides, then reloads only if the delete succeeded.
	 */
	public class RemoveTask extends BackgroundTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();
			
			if(activity!=null)
			{
				VBlockerUtils.showProgressDialog(activity, getString(R.string.loading));
				
				if(removeAllPending)
				{
					TrackerManager.getInstance().trackScreen(activity, "Blacklist all number removed");
				}
				else
				{
					TrackerManager.getInstance().trackScreen(activity, "Blacklist number removed");
				}
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				if(!removeAllPending)
				{
					// selectedPosition must still point at the tapped row, so the adapter's rows
					// should not change between the tap and this read.
					RuleItem item=adapter.getEntry(selectedPosition);
					BlockerDao.removeBlockItemByDate(activity, item);
				}
				else if(removeAllPending)
				{
					removeAllPending=false;

					if(blockList!=null)
					{
						// Remove-all passes the whole shown list, series, word and spacer rows
						// included, to the DAO, then clears the series and word strings and dates
						// in preferences so the next load builds no synthetic rows.
						BlockerDao.removeBlockNumbers(activity, blockList);
						PreferenceStore.setSeriesString(activity,null);
						PreferenceStore.setWordString(activity,null);
						PreferenceStore.setSeriesDate(activity,null);
						PreferenceStore.setWordDate(activity,null);
						VBlockerUtils.clearAllCaches();
					}
				}

				// Cleared after a successful run so the next remove defaults to a single row; on
				// an exception the flag keeps its value.
				removeAllPending=false;
			}
			catch(Exception e)
			{
				return false;
			}

			return true;
		}
		
		@Override
		protected void onPostExecute2(Boolean result) 
		{
			if(activity!=null)
			{
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				BlockageService.getSettingsStore().initialize(activity, 3);

				// The settings store is re-initialised even after a failure, but the list reloads
				// only when the delete succeeded.
				if(result)
				{
					AppState.getInstance().setQuietReload(true);
					startLoadTask();
				}
			}
		}
	}
	
	/**
	 * Writes one toggle to the database, keyed by the entry's pattern, and re-initialises
	 * BlockingManager afterwards. It shows no progress dialog and is held in no field, so
	 * onDestroy does not cancel it; its post-step checks activity instead.
	 */
	public class FlagUpdateTask extends BackgroundTask<Void, Void, Boolean>
	{
		RuleItem item;
		/**
		 * true updates the call block status, false the SMS block status.
		 */
		boolean callFlag;
		
		public FlagUpdateTask(RuleItem item,boolean callFlag)
		{
			this.item=item;
			this.callFlag=callFlag;
		}
		
		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				if(callFlag)
				{
					BlockerDao.updateCallBlockStatus(activity, item.getPattern(), item.isBlockCalls());
				}
				else
				{
					BlockerDao.updateSmsBlockStatus(activity, item.getPattern(), item.isBlockSms());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) 
		{
			if(activity!=null)
			{
				super.onPostExecute2(result);
				BlockingManager.getInstance().initialize(activity, 3);
			}
		}
	}
}
