/*
 * Hosts a six-tab pager with one fragment type per tab, for picking numbers, series and words to
 * add. onCreate registers a database-update receiver and shows a loading dialog, then posts the
 * tab, action-bar and initial-tab setup to the UI thread. Fragments report back through
 * ProgressListener. Progress pushes the tab layout's total to each existing fragment, completion
 * tells four list fragments to refresh or save, and a count change finishes the activity one
 * second later with RESULT_OK. onDestroy unregisters the receiver, clears the shared AppState
 * lists and nulls context, which the deferred steps check.
 */
package com.lorreto.vblocker.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.ProgressListener;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.fragment.SeriesFragment;
import com.lorreto.vblocker.activity.fragment.WordFragment;
import com.lorreto.vblocker.adapter.MainPagerAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.lib.SlidingTabLayout;
import com.lorreto.vblocker.util.VBlockerUtils;

public class WordSeriesActivity extends ActionBarActivity implements ProgressListener{

	private Context context;
	private ActionBrodcastListener dbUpdateReceiver;
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private SlidingTabLayout tabLayout;
	private RelativeLayout backButton;
	private TextView titleView;
	private Dialog dialog;
	private RelativeLayout sortButton;
	/**
	 * Read once from AppState in onCreate. It selects the pager adapter's starting position in
	 * setupTabs.
	 */
	private boolean addToWhitelist;
	
	/**
	 * The handler is created along with the activity, so its messages arrive on the main looper.
	 * Removing the other queued messages with code 1 means several onCountChanged calls within the
	 * delay finish the screen only once, and the context check skips finishing after onDestroy.
	 */
	private Handler finishHandler = new Handler(){

		public void handleMessage(Message msg) {
			
			if(context != null){
				finishHandler.removeMessages(1);
				setResult(RESULT_OK);
				WordSeriesActivity.this.finish();
			}
		};
	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_word_layout);

		context = WordSeriesActivity.this;
		
		addToWhitelist = AppState.getInstance().getAddToWhitelist();
		
		// Set up front so the result is RESULT_OK however the screen closes.
		setResult(RESULT_OK);
		
		setupViews();
		
		setupDeferred();
	}

	/**
	 * The setup runs in a runnable posted from a short-lived thread, so it happens after onCreate
	 * returns. The extras keys map to tab indices in the order of createTabAdapter's titles: 0
	 * calls, 1 contacts, 2 messages, 3 unknown, 4 series. The first key found wins, and with no
	 * match setCurrentItem is not called.
	 */
	private void setupDeferred() {
		
		new Thread(){
			
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						if(context != null){
							setupTabs();
							
							setupActionBar();
							
							Bundle b = getIntent().getExtras();
							if(b != null){
								if(b.containsKey("add_number_unknown_tab")){
									viewPager.setCurrentItem(3);
								}else if (b.containsKey("add_number_call_tab")) {
									viewPager.setCurrentItem(0);
								}else if (b.containsKey("add_number_contacts_tab")) {
									viewPager.setCurrentItem(1);
								}else if (b.containsKey("add_number_sms_tab")) {
									viewPager.setCurrentItem(2);
								}else if (b.containsKey("add_number_series_word_tab")) {
									viewPager.setCurrentItem(4);
								}
							}
						}
					}
				});
			};
			
		}.start();
	}
	
	private void setupViews() {
		// The receiver stays registered until onDestroy unregisters it. Its broadcasts reload the
		// series and word fragments.
		dbUpdateReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.MESSAGE_DB_UPDATED");
		registerReceiver(dbUpdateReceiver, filter);
		
		backButton = (RelativeLayout) findViewById(R.id.back_back);
		titleView = (TextView) findViewById(R.id.title);
		sortButton = (RelativeLayout)findViewById(R.id.sort_menu);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				WordSeriesActivity.this.finish();
			}
		});
		
		sortButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
	}

	/**
	 * Any exception here, such as from getSupportActionBar returning null, is swallowed and leaves
	 * the bar unstyled.
	 */
	private void setupActionBar() {
		
		try{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, -1)));
			
			getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>  " + getString(R.string.add) + " </font>"));
			
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}catch (Exception e) {
		}
	}
	
	/**
	 * createTabAdapter needs tabLayout already assigned, which is why this order matters. An
	 * offscreen limit of 3 keeps pages up to three positions from the current one alive, so
	 * fragments for farther tabs may be null when queried.
	 */
	private void setupTabs() {
		
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		titleView.setText(getString(R.string.add));
		
		createTabAdapter();
		if(addToWhitelist){
			pagerAdapter.setCurrentPosition(4);
		}else {
			pagerAdapter.setCurrentPosition(6);
		}
		viewPager.setOffscreenPageLimit(3);
		
		tabLayout.setCustomTabView(R.layout.tab_layout, R.id.tab_view_title, R.id.count_notifications);
		tabLayout.setDistributeEvenly(true);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(viewPager);
		
		// Every tab's indicator is yellow, whatever its position.
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			public int getIndicatorColor(int position) {
	
				return Color.YELLOW;
			}
		});
		

		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}


			public void onPageSelected(int position) {
				updateFragmentCounts();
			}


			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	/**
	 * Does nothing while tabLayout is null, which leaves pagerAdapter unset. The titles and counts
	 * are parallel six-element arrays, and each count starts at "0".
	 */
	public void createTabAdapter(){
		if(tabLayout != null){
			String tabs[] = {
					getString(R.string.calls_log),
					getString(R.string.contacts),
					getString(R.string.messages_log),
					getString(R.string.unknown),
					getString(R.string.series),
					getString(R.string.word)
			};
			String count[] = {"0","0","0","0","0","0"};
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabs,count);
			tabLayout.setSelectedCount(count);
		}
	}
	
	@Override
	public void onProgress(int total, int currentProgress) {
		
		if(pagerAdapter != null && tabLayout != null){
			tabLayout.updateCount(total, currentProgress);
			updateFragmentCounts();
		}
	}
	
	/**
	 * Does not check pagerAdapter or tabLayout itself, so both must be set before a call.
	 * onProgress checks both, and onPageSelected only reaches this method through the listener
	 * attached in setupTabs. A null fragment reference is skipped.
	 */
	private void updateFragmentCounts() {
	
		// The tab layout's total count, passed unchanged to every fragment.
		int totalCount = tabLayout.getTotalCount();
		
		SeriesFragment seriesFrag = pagerAdapter.getSeriesFragment();
		WordFragment wordFrag = pagerAdapter.getWordFragment();
		UnknownNumberActivity unknownFrag = pagerAdapter.getUnknownNumberActivity();
		CallLogsActivity callFrag = pagerAdapter.getCallLogsActivity();
		MessageLogsActivity messageFrag = pagerAdapter.getMessageLogsActivity();
		ContactLogsActivity contactFrag = pagerAdapter.getContactLogsActivity();
		
		if(seriesFrag != null){
			seriesFrag.updateTotalCount(totalCount);
		}
		
		if(wordFrag != null){
			wordFrag.setAddButtonCount(totalCount);
		}
		
		if(unknownFrag != null){
			unknownFrag.updateAddButton(totalCount);
		}
		
		if(callFrag != null){
			callFrag.updateAddButtonText(totalCount);
		}
		
		if(messageFrag != null){
			messageFrag.setAddButtonCount(totalCount);
		}
		
		if(contactFrag != null){
			contactFrag.updateAddButtonText(totalCount);
		}
	}
	
	@Override
	public void onComplete() {
		
		if(pagerAdapter != null && tabLayout != null){
			refreshAllLists();
		}
	}

	private void refreshAllLists() {
		
		new Thread(){
			
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						if(context != null){
							UnknownNumberActivity unknownFrag = pagerAdapter.getUnknownNumberActivity();
							CallLogsActivity callFrag = pagerAdapter.getCallLogsActivity();
							MessageLogsActivity messageFrag = pagerAdapter.getMessageLogsActivity();
							ContactLogsActivity contactFrag = pagerAdapter.getContactLogsActivity();
							
							if(callFrag != null){
								callFrag.refreshSavedCallLogs();
							}
							
							if(contactFrag != null){
								contactFrag.saveSelectedContacts();
							}
							
							if(messageFrag != null){
								messageFrag.refreshSearch();
							}
							
							if(unknownFrag != null){
								unknownFrag.saveSelectedNumbers();
							}
						}
					}
				});
			};
			
		}.start();
	}

	@Override
	public void onCountChanged(int newCount) {
		finishHandler.sendEmptyMessageDelayed(1, 1000);
	}
	
	/**
	 * RESULT_OK is set first so the caller sees success, and finish() runs before
	 * super.onBackPressed().
	 */
	public void onBackPressed() {
		setResult(RESULT_OK);
		WordSeriesActivity.this.finish();
		super.onBackPressed();
	};

	/**
	 * Cleanup runs only while context is set, so a second call does nothing. The four AppState
	 * lists are set to null, and nulling context stops queued runnables and finishHandler messages
	 * from acting.
	 */
	protected void onDestroy() {
		
		if(context != null){
			if(dbUpdateReceiver != null){
				context.unregisterReceiver(dbUpdateReceiver);
				dbUpdateReceiver = null;
			}
			AppState.getInstance().setWhitelist(null);
			AppState.getInstance().setContactList(null);
			AppState.getInstance().setBlacklist(null);
			AppState.getInstance().setBlockedNumbers(null);
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			pagerAdapter = null;
			viewPager = null;
			tabLayout = null;
			context = null;
			super.onDestroy();
		}
	}
	
	public class ActionBrodcastListener extends BroadcastReceiver{

		/**
		 * Compares the action with the one registered in setupViews. A matching broadcast reloads
		 * whichever of the series and word fragments already exist.
		 */
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("vblocker.intent.action.MESSAGE_DB_UPDATED")){
				if(pagerAdapter != null){
					if(pagerAdapter.getSeriesFragment() != null){
						pagerAdapter.getSeriesFragment().reloadSeries();
					}
					if(pagerAdapter.getWordFragment() != null){
						pagerAdapter.getWordFragment().reloadWords();
					}
				}
			}
		}
	}
}
