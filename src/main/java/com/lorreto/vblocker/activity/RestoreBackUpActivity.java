/*
 * Hosts the restore-backup screen: a ViewPager of RestoreSettingsFragment pages under sliding
 * tabs, built for the BlockList passed in the extra_item_for_restore_backup extra. onCreate
 * registers a theme broadcast receiver, hides the action bar, builds the pager adapter and then
 * attaches it to the pager from a posted UI-thread runnable. Clicks from layout views are
 * forwarded to the current fragment. Both the back view and the back key have that fragment revert
 * its call and SMS country lists before closing. onDestroy unregisters the receiver and drops the
 * view references.
 */
package com.lorreto.vblocker.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.RestorePagerAdapter;
import com.lorreto.vblocker.activity.fragment.RestoreSettingsFragment;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.lib.SlidingTabLayout;

public class RestoreBackUpActivity extends ActionBarActivity { 
	// context
	private Context appContext;
	// pager
	private ViewPager viewPager;
	private RestorePagerAdapter pagerAdapter;
	// tabs
	private SlidingTabLayout tabs;
	// dialogs
	private Dialog dialog;
	// receivers
	private ActionBrodcastListener themeReceiver;
	// custom header layout
	private RelativeLayout backLayout;
	private TextView titleView;
	private int selectedTab;
    private BlockList backupItem;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_backup_layout);
		appContext = this;
		// The result is set to RESULT_OK up front, so the caller receives it however the screen is
		// closed.
		setResult(RESULT_OK);
		setupHeader();
		configureActionBar();
        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            backupItem = (BlockList) extras.getSerializable("extra_item_for_restore_backup");
        }
		setupTabs();
		loadPagerAsync();
	}

	/**
	 * Configure actionbar
	 */
	private void configureActionBar() {
		// Any exception while hiding the bar, such as a null support action bar, is caught and
		// ignored.
		try {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			actionBar.hide();
		}catch (Exception e) {
		}
	}

	/**
	 * Register the theme receiver and set up the header views
	 */
	private void setupHeader() {
		//theme receiver
		themeReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		// Registered here and unregistered in onDestroy through appContext.
		registerReceiver(themeReceiver, filter);
		//views
		backLayout = (RelativeLayout) findViewById(R.id.back_back);
		titleView = (TextView) findViewById(R.id.title);
		backLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Same as onBackPressed: the call and SMS country lists of the visible page are
				// put back before closing, unless the restore was confirmed.
				RestoreSettingsFragment fragment = pagerAdapter.getCurrentFragment();
				if(fragment != null) {
                    fragment.revertCallCountries();
					fragment.revertSmsCountries();
				}
				finish();
			}
		});
	}

	/**
	 * Set pager and tabs
	 */
	private void setupTabs() {
		tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabs.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(appContext, Color.WHITE));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	    titleView.setText(getString(R.string.restore_backup));
	    String[] tabNames = appContext.getResources().getStringArray(R.array.restore_tabs);
        // The adapter gets the tab names from the restore_tabs array and the backup item read in
        // onCreate, so the extra must be read before this runs.
        pagerAdapter = new RestorePagerAdapter(getSupportFragmentManager(),tabNames, backupItem);
        pagerAdapter.setDefaultPage(2);
        tabs.setDistributeEvenly(true);
        viewPager.setOffscreenPageLimit(0);
		// The colorizer stores each position it is asked about in selectedTab and returns yellow
		// for every tab indicator.
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			public int getIndicatorColor(int position) {
				selectedTab = position;
				return Color.YELLOW;
			}
		});
	}

	/**
	 * Load async
	 */
	private void loadPagerAsync() {
		// The adapter is attached from a posted runnable, after onCreate returns; the appContext
		// check skips it if onDestroy already ran.
		new Thread(){
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if(appContext != null){
							viewPager.setAdapter(pagerAdapter);
							tabs.setViewPager(viewPager);
						}
					}
				});
			};
		}.start();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the dialog dismissed before the references are cleared;
		// clearing appContext stops the posted pager runnable.
		if(appContext != null){
			if(themeReceiver != null) {
				appContext.unregisterReceiver(themeReceiver);
				themeReceiver = null;
			}
			if(dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			pagerAdapter = null;
			viewPager = null;
			tabs = null;
			appContext = null;
			super.onDestroy();
		}
	}

	/**
	 * Click event handler
	 * @param view
	 */
	public void viewClickHandler(View view) {
		// Layout click handlers land here and are passed to the fragment of the current page;
		// nothing happens when the adapter reports no current fragment.
		RestoreSettingsFragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null) {
			fragment.viewClickHandler(view);
		}
	}


	/**
	 * Back pressed work
	 */
	@Override
	public void onBackPressed() {
		DebugLog.log("onBackPressed");
		// Same revert as the back view's click listener, done before the default back handling
		// closes the screen.
		RestoreSettingsFragment fragment = pagerAdapter.getCurrentFragment();
		if(fragment != null) {
			fragment.revertCallCountries();
			fragment.revertSmsCountries();
		}
		super.onBackPressed();
	}

	/**
	 * Broadcast receiver for theme updates
	 */
	public class ActionBrodcastListener extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
			}
		}
	}
}
