/*
 * Shows the premium options screen, where the password, settings-password, backup/restore and
 * schedule-blocking features are unlocked by purchase flags read from PreferenceStore. onCreate
 * binds the views and registers a broadcast receiver. It then posts ad loading, settings loading
 * and theme colouring to the UI thread. Checkbox taps flip in-memory flags. The two password flags
 * are written to the store only by saveSettings on back navigation, while switching the schedule
 * off is written at once. PasswordActivity and ScheduleActivity report back through
 * onActivityResult request codes, and the receiver refreshes the screen on theme, settings,
 * purchase and ad broadcasts.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class PremiumOptionsActivity extends Activity {	
	
	
	private Context context;
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private ImageView passwordSettingsCheckbox;
	private ImageView passwordCheckbox;
	private ImageView backupRestoreLockIcon;
	private ImageView passwordLockIcon;
	private ImageView scheduleLockIcon;
	private ImageView scheduleCheckbox;
	private RelativeLayout passwordLayout;
	private RelativeLayout passwordSettingsLayout;
	
	/**
	 * In-memory copies of the stored flags, loaded by loadSettings and changed by the toggles and
	 * onActivityResult; the checkbox images are drawn from these, not from the store.
	 */
	private boolean scheduleEnabled;
	private boolean passwordEnabled;
	private boolean passwordSettingsEnabled;
	
	/**
	 * Kept so onDestroy can unregister the same instance that registerActionReceiver registered.
	 */
	private ActionBrodcastListener actionReceiver;
	private RelativeLayout bottomAdsView;
	
	/**
	 * Each dialog field holds the currently shown dialog so a new one can dismiss the old one and
	 * onDestroy can close whichever is open.
	 */
	private Dialog passwordDialog;
	private Dialog backupRestoreDialog;
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_option_layout);
		
		context = this;
		
		// Views must be bound before initContent, because loadSettings and the checkbox updates
		// call methods on these fields.
		bindViews();
		registerActionReceiver();
		initContent();
		
	}

	
	
	
	private void initContent(){
		// The thread only posts a runnable back to the UI thread, so loading ads, settings and
		// theme runs after onCreate returns rather than inside it.
		new Thread(){
            public void run() {
            	runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						// onDestroy sets context to null, so the posted work is skipped if the
						// activity was destroyed before the runnable ran.
						if( context != null ){
							loadBottomAds();
							loadSettings();
			
							applyThemeColors();
						}
					}
				});
            	
            	
            };
        }.start();
	}
	
	
	
	
	
	private void bindViews(){
		passwordSettingsCheckbox = (ImageView)findViewById(R.id.password_settings_cb_imageview);
		passwordCheckbox = (ImageView)findViewById(R.id.password_cb_imageview);
		scheduleCheckbox = (ImageView)findViewById(R.id.schedule_cb_imageview);
		
		passwordLayout = (RelativeLayout)findViewById(R.id.password_layout);
		passwordSettingsLayout = (RelativeLayout)findViewById(R.id.password_settings_layout);
		
		
		backupRestoreLockIcon = (ImageView)findViewById(R.id.backup_restore_lock_icon_imageview);
		passwordLockIcon = (ImageView)findViewById(R.id.password_lock_icon_imageview);
		scheduleLockIcon = (ImageView)findViewById(R.id.schedule_lock_icon_imageview);
		
	}
	
	
	private void loadSettings(){
		
		
		// Read fresh on every call, so the settings-update and purchase broadcasts can reuse this
		// method to resync the screen.
		scheduleEnabled  = PreferenceStore.isScheduleBlockingOn(context);
		passwordEnabled  = PreferenceStore.isPasswordEnabled(context);
		passwordSettingsEnabled = PreferenceStore.isSettingsPasswordOn(context);
		
		//Premium package - 1 UNLOCK CONTENT
		if( PreferenceStore.isPremium1Purchased(context) ){
			// Both password rows are shown only when the first premium package is bought;
			// otherwise they are removed from the layout entirely with GONE.
			passwordLayout.setVisibility(RelativeLayout.VISIBLE);
			passwordSettingsLayout.setVisibility(RelativeLayout.VISIBLE);
			
		}else{
			passwordLayout.setVisibility(RelativeLayout.GONE);
			passwordSettingsLayout.setVisibility(RelativeLayout.GONE);
			
		}
		
		
		// Each update also sends a tracking event, so every call to loadSettings reports all three
		// states.
		updateScheduleCheckbox();
		updatePasswordCheckbox();
		updateSettingsPasswordCheckbox();
	}
	
	
	
	
	private void loadBottomAds(){
		// Looked up on every call so the remove-ads broadcast can reload the banner into the same
		// container.
		bottomAdsView = (RelativeLayout)findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(this, bottomAdsView , AdsProvider.getBanner1Id(context));
	}
	
	
	
	
	private void registerActionReceiver(){
		actionReceiver = new ActionBrodcastListener();
		IntentFilter actionIntentFilter = new IntentFilter();
		// These action strings must match the ones tested in ActionBrodcastListener.onReceive; an
		// action added here without a branch there is ignored.
		actionIntentFilter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		actionIntentFilter.addAction( "vblocker.intent.action.SCHEDULE_ENABLED" );
		actionIntentFilter.addAction( "vblocker.intent.action.settings.update" );
		
		/*Registering receiver for In-App purchase of packages*/
		actionIntentFilter.addAction( "vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED" );
		actionIntentFilter.addAction( "vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED" );
		actionIntentFilter.addAction( "vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED" );
		actionIntentFilter.addAction( "vblocker.intent.action.REMOVE_ADS_PURCHASED" );
		
		// Registered for the whole lifetime of the activity and removed in onDestroy through
		// unregisterActionReceiver.
		registerReceiver(actionReceiver , actionIntentFilter );
	}
	
	
	private void unregisterActionReceiver(){
		// The field is cleared after unregistering so a second call does nothing; unregistering
		// the same receiver twice throws IllegalArgumentException.
		if( actionReceiver != null ){
			context.unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so lock icons reflect purchases made elsewhere;
		// icons are only ever switched to the open lock here, never back.
		updateLockIcons();
	}
	
	
	
	private void updateLockIcons(){
		if( PreferenceStore.isPremium1Purchased( context ) ){
			passwordLockIcon.setBackgroundResource(R.drawable.ic_lock_open);
			backupRestoreLockIcon.setBackgroundResource(R.drawable.ic_lock_open);
		}
		
		
		if( PreferenceStore.isPremium2Purchased( context ) ){
			scheduleLockIcon.setBackgroundResource(R.drawable.ic_lock_open);
		}
	}
	
	
	
	
	/**
	 * OnClick of views
	 * 
	 * @param view
	 */
	public void viewClickHandler(View view) {
		// Dispatches on the id of the clicked view; ids not listed fall through to default and are
		// ignored.
		switch (view.getId()) {
		case R.id.back_view:
			// Settings are saved before finishing because the two password flags exist only in
			// memory until saveSettings writes them.
			saveSettings();
			finish();
			break;
			
		case R.id.cart_view:
			VBlockerUtils.openPremium(context);
			break;
			
		case R.id.password_header_layout:
			//Premium package - 1 UNLOCK CONTENT
			if( PreferenceStore.isPremium1Purchased( context ) ){
				// Without the first package the header tap leads to the premium screen instead of
				// the dialog.
				showPasswordDialog(getString(R.string.password_protection), null, getString(R.string.ok), getString(R.string.cancel), false);
				
			}else{
				VBlockerUtils.openPremium(context);
			}
			break;
			
		case R.id.password_layout:
			// The animation runs even when togglePassword sends the user to PasswordActivity
			// instead of flipping the flag.
			togglePassword();
			/** Animated the changes */
			animateView(R.id.password_cb_imageview);
			break;

		case R.id.password_settings_layout:
			toggleSettingsPassword();
			/** Animated the changes */
			animateView(R.id.password_settings_cb_imageview);
			break;

		case R.id.backup_restore_layout:
			//Premium package - 1 UNLOCK CONTENT
			if( PreferenceStore.isPremium1Purchased( context ) ){
				showRestoreBackupDialog(getString(R.string.restore_backup), null, getString(R.string.ok), getString(R.string.cancel), false);
				
			}else{
				VBlockerUtils.openPremium(context);
			}
			break;
			
		case R.id.schedule_layout:
			//Premium package - 2 UNLOCK CONTENT
			if( PreferenceStore.isPremium2Purchased( context ) ){
				openSchedule();
				
			}else{
				// The extra string is handed to the premium screen, the same value used for the
				// schedule checkbox tap below.
				VBlockerUtils.openPremiumWithFlag(context, "schedule_scroll");
			}
			break;
			
		case R.id.schedule_cb_imageview:
			//Premium package - 2 UNLOCK CONTENT
			if( PreferenceStore.isPremium2Purchased( context ) ){
				toggleSchedule();
				/** Animated the changes */
				animateView(R.id.schedule_cb_imageview);
				
			}else{
				VBlockerUtils.openPremiumWithFlag(context, "schedule_scroll");
			}
			
			
			break;

		default:
			break;
		}
	}
	
	
	
	
	
	
	
	

	/**
	 * Manages SETTINGS toggling
	 */
	private void toggleSettingsPassword(){
		// A flag can only be turned on once a password exists; otherwise PasswordActivity is
		// opened in type 0, and a RESULT_OK for request 708 turns the flag on in onActivityResult.
		if( PreferenceStore.isPasswordSet( context ) ){
			passwordSettingsEnabled = passwordSettingsEnabled ? false : true;
			updateSettingsPasswordCheckbox();
		}
		else {
			VBlockerUtils.showToast(context , getString(R.string.password_set_first));
			
			Intent i = new Intent( context , PasswordActivity.class );
			i.putExtra("type", 0);
			startActivityForResult(i, 708 );
		}
		
	}
	

	
	/**
	 * Manages SETTINGS PASSWORD checkbox for view
	 */
	private void updateSettingsPasswordCheckbox(){
		if( passwordSettingsEnabled ){
			passwordSettingsCheckbox.setBackgroundResource(R.drawable.cb_checked);
			// The tracking call fires on every redraw, including the initial one from
			// loadSettings, not only on user toggles.
			TrackerManager.getInstance().trackScreen(context, "Settings password protection TRUE");
		}
		else{
			passwordSettingsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context, "Settings password protection FALSE");
		}
	}
	
	
	
	
	
	
	
	/**
	 * Manages PASSWORD START toggling
	 */
	private void togglePassword(){
		// Same rule as toggleSettingsPassword, but the missing-password path uses request 508 so
		// onActivityResult turns on this flag instead.
		if( PreferenceStore.isPasswordSet( context ) ){
			passwordEnabled = passwordEnabled ? false : true;
			updatePasswordCheckbox();
		}
		else {
			VBlockerUtils.showToast(context , getString(R.string.password_set_first));
			
			Intent i = new Intent( context , PasswordActivity.class );
			i.putExtra("type", 0);
			startActivityForResult(i, 508 );
		}
		
	}

	
	
	/**
	 * MAnages PASSWORD checkbox
	 */
	private void updatePasswordCheckbox(){
		if( passwordEnabled ){
			passwordCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context, "Password Protection TRUE");
		}
		else{
			passwordCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context, "Password Protection FALSE");
		}
	}
	
	
	
	
	
	
	/**
	 * Method responsible for opening SCHEDULE activity
	 */
	private void openSchedule(){
		Intent i = new Intent( context , ScheduleActivity.class);
		// Request 602 makes onActivityResult re-read the schedule flag from the store when
		// ScheduleActivity returns RESULT_OK.
		startActivityForResult(i, 602 );
	}
	
	
	
	
	/**
	 * When user clicks upon CHECKBOX then this method is called
	 */
	private void toggleSchedule(){
		// Flipping to true does not save anything; it opens ScheduleActivity, which sets the
		// stored value, while flipping to false saves immediately in applyScheduleState.
		scheduleEnabled = scheduleEnabled ? false : true;
		applyScheduleState();
	}
	
	
	
	/**
	 * If scheduleEnabled is TRUE => then schedule activity is called 
	 * Else the unchecked state is shown and saved
	 * 
	 */
	private void applyScheduleState( ){
		if( scheduleEnabled ){
			openSchedule();
		}
		else{
			scheduleCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			// Writes false here, since this branch is reached only when scheduleEnabled is false.
			PreferenceStore.setScheduleBlockingOn(context, scheduleEnabled);
		}
	}
	
	
	
	
	
	/**
	 * Update schedule checkbox
	 */
	private void updateScheduleCheckbox(){
		if( scheduleEnabled ){
			scheduleCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context, "Schedule Blocking TRUE");
		}else{
			scheduleCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context, "Schedule Blocking FALSE");
		}
	}
	
	
	
	
	
	
	/**
	 * Applying theme colors
	 */
	private void applyThemeColors(){
		// Views are looked up lazily because the theme broadcast can call this method before or
		// apart from the initial load.
		if( rootView == null ){
			rootView = (RelativeLayout)findViewById(R.id.rootview);
		}
		
		if( titleBarView == null ){
			titleBarView = (RelativeLayout)findViewById(R.id.title_bar_view);
		}
		
		// Both ThemeManager colour getters are passed -1 as their second argument.
		titleBarView.setBackgroundColor( ThemeManager.getInstance().getActionBarColor(context, -1) );
		rootView.setBackgroundColor( ThemeManager.getInstance().getScreenBackgroundColor(context, -1) );
	}
	
	
	
	
	
	/**
	 * Handles results of the password and schedule screens
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as the user backing out of PasswordActivity, leaves the flags and
		// checkboxes unchanged, so a toggle that needed a password stays off.
		if (resultCode == Activity.RESULT_OK) {
			
			/* Call dialog Password*/
			if (501 == requestCode) {
				// Request 501 comes from the dialog's choose-password row when no password was
				// set; 503 comes from its change-password row.
				VBlockerUtils.showToast(context, getString(R.string.password_enabled));
				PreferenceStore.setIsPasswordSet( context , true );
			}
			
			/**Passcode changed*/
			else if(503 == requestCode) {
				VBlockerUtils.showToast(context , getString( R.string.password_change));
				/* Update of password restriction */
				PreferenceStore.setIsPasswordSet(context, true);
			}
			
			
			
			
			// A separate if chain from the one above, but the request codes are distinct, so at
			// most one branch across both chains runs per result.
			if (508 == requestCode) {
				VBlockerUtils.showToast(context, getString(R.string.password_enabled));
				PreferenceStore.setIsPasswordSet(context, true);
				
				/** Update checkbox with checked */
				passwordEnabled = true;
				updatePasswordCheckbox();
				
			} else if (509 == requestCode) {
				VBlockerUtils.showToast(context,getString(R.string.password_change));
				PreferenceStore.setIsPasswordSet(context, true);
				
			} else if (602 == requestCode) {
				// ScheduleActivity decides whether scheduling ends up on, so the flag is re-read
				// from the store rather than assumed true.
				scheduleEnabled = PreferenceStore.isScheduleBlockingOn(context);
				
			} else if (708 == requestCode) {
				// Request 708 is the settings-password toggle path: once a password is created the
				// toggle that triggered it is switched on, but it is persisted only on
				// saveSettings.
				VBlockerUtils.showToast(context, getString(R.string.password_enabled));
				PreferenceStore.setIsPasswordSet(context, true);
				
				/** Update checkbox with checked */
				passwordSettingsEnabled = true;
				updateSettingsPasswordCheckbox();
			}
		}
	}
	
	

	
	
	
	
	
	
	
	
	
	
	/**
	 * This method applies animation to the given view
	 * 
	 * @param viewId
	 */
	private void animateView(int viewId) {
		// Plays the Landing animation for 700 ms after a 100 ms delay on the checkbox image found
		// by id.
		YoYo.with(Techniques.Landing).duration(700).delay(100).playOn(findViewById(viewId));
	}

	
	
	


	/**
	 * Update all settings 
	 * 
	 * Called when leaving the screen
	 */
	private void saveSettings(){
		// Only the two password flags are written here; the schedule flag is stored by
		// applyScheduleState or ScheduleActivity.
		PreferenceStore.setIsPasswordEnabled( context , passwordEnabled );
		PreferenceStore.setSettingsPasswordOn(context, passwordSettingsEnabled );
		
		TrackerManager.getInstance().trackScreen(context, "Settings updated");
		// CallSmsBlocker re-reads its settings after the writes above so the new password flags
		// take effect.
		CallSmsBlocker.getInstance().loadSettings( context );
	}
	
	
	
	
	
	
	/**
	 * This method shows dialog for supporting password operation
	 */
	private void showPasswordDialog( String title , String message , String posTextStr , String negTextStr , boolean cancelable ) {
		/** Creating and adding view */
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the view becomes the whole content of a new Dialog
		// below.
		View mView = mInflater.inflate(R.layout.password_custom_dialog, null);
		
		RelativeLayout titleBar = (RelativeLayout) mView.findViewById(R.id.title_bar_view);
		
		View contentView = mView.findViewById(R.id.contents_view);
		/** setting theme for contents_view  */
		contentView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		
		
		TextView titleTextview = (TextView) mView.findViewById(R.id.title_textview);
		LinearLayout choosePassLayout = (LinearLayout) mView .findViewById(R.id.choose_password_layout);
		LinearLayout changePassLayout = (LinearLayout) mView .findViewById(R.id.change_password_layout);

		// Any earlier password dialog is dismissed first so repeated header taps never stack two
		// dialogs.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}
		
		// The translucent no-title theme lets the inflated layout draw its own title bar and
		// background.
		passwordDialog = new Dialog(context , android.R.style.Theme_Translucent_NoTitleBar);
		passwordDialog.setContentView(mView);
		// Outside taps do not close the dialog; it closes only through its rows or, through the
		// Dialog default, the back key.
		passwordDialog.setCanceledOnTouchOutside(false);

		titleTextview.setText(title);
		
		
		
		choosePassLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				
				// The choose row adapts to the stored state: with a password it opens type 2 under
				// request 509, otherwise type 0 under 501; both RESULT_OK paths mark the password
				// as set.
				if (PreferenceStore.isPasswordSet( context )){
					Intent i = new Intent( context , PasswordActivity.class );
					i.putExtra("type", 2);
					startActivityForResult(i, 509);
				}
				else{
					Intent i = new Intent( context , PasswordActivity.class );
					i.putExtra("type", 0);
					startActivityForResult(i, 501);
				}
				 
			}
		});

		changePassLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				
				/* calling change passcode */
				
				Intent i = new Intent( context , PasswordActivity.class );
				i.putExtra("type", 2);
				// The change row always opens type 2, under request 503, whether or not a password
				// exists yet.
				startActivityForResult(i, 503);
			}
		});

		passwordDialog.show();
	}
	
	
	
	
	
	
	/**
	 * This method shows dialog for choosing restore or backup
	 */
	private void showRestoreBackupDialog( String title , String message , String posTextStr , String negTextStr , boolean cancelable ) {
		/** Creating view */
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mInflater.inflate(R.layout.restore_backup_custom_dialog, null);
		
		RelativeLayout titleBar = (RelativeLayout) mView.findViewById(R.id.title_bar_view);
		
		View contentView = mView.findViewById(R.id.contents_view);
		/** setting theme for contents_view  */
		contentView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		
		
		TextView titleTextview = (TextView) mView.findViewById(R.id.title_textview);
		LinearLayout restoreLayout = (LinearLayout) mView .findViewById(R.id.restore_layout);
		LinearLayout backupLayout = (LinearLayout) mView .findViewById(R.id.backup_layout);

		if (backupRestoreDialog != null) {
			backupRestoreDialog.dismiss();
			backupRestoreDialog = null;
		}
		
		backupRestoreDialog = new Dialog(context , android.R.style.Theme_Translucent_NoTitleBar);
		backupRestoreDialog.setContentView(mView);
		backupRestoreDialog.setCanceledOnTouchOutside(false);

		
		
		titleTextview.setText(title);
		
		
		restoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupRestoreDialog.dismiss();
				
				// Restore and backup use the same intermediate activity and differ only in the
				// string extra; the result is not awaited, so onActivityResult is not involved.
				Intent intent = new Intent( context ,RestoreBackupIntermediateActivity.class );
				intent.putExtra( "extra_type_for_restore_backup" , "restore" );
				startActivity( intent );

				TrackerManager.getInstance().trackScreen(context, "Restore clicked");
			}
		});

		backupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backupRestoreDialog.dismiss();
				
				Intent intent = new Intent( context ,RestoreBackupIntermediateActivity.class );
				intent.putExtra( "extra_type_for_restore_backup" , "backup" );
				startActivity( intent );

				
				TrackerManager.getInstance().trackScreen(context, "Back up clicked");
			}
		});

		backupRestoreDialog.show();
	}

	
	
	

	@Override
	public void onBackPressed() {
		// Back press saves settings the same way the back_view button does, so the password flags
		// are persisted on either exit path.
		saveSettings();
		finish();
		super.onBackPressed();
	}
	
	

	
	
	
	
	
	
	
	
	
	
	
	
	@Override
	protected void onDestroy() {
		// All teardown, including super.onDestroy, happens only when context is still set.
		if( context != null ){
			
			// Must run before context is cleared, since unregisterActionReceiver unregisters
			// through the context field.
			unregisterActionReceiver();
			
			//Dismissing dialog if showing
			
			if( backupRestoreDialog != null ){
				backupRestoreDialog.dismiss();
				backupRestoreDialog = null;
			}
			
			if( passwordDialog != null ){
				passwordDialog.dismiss();
				passwordDialog = null;
			}
			
			//Controls
			rootView = null;
			passwordSettingsCheckbox = null;
			passwordCheckbox = null;
			backupRestoreLockIcon = null;
			scheduleLockIcon = null;
			scheduleLockIcon = null;
			titleBarView = null;
			
			//Others
			context = null;
			// Clearing context just above also makes the runnable posted by initContent skip its
			// work if it runs after this point.
			super.onDestroy();
			
		}
	}
	
	
	
	
	

	//ACTION BROADCAST 
		public class ActionBrodcastListener extends BroadcastReceiver{
			

			@Override
			public void onReceive(Context context, Intent intent) {
				
				// An inner, non-static receiver, so it calls the activity's methods directly; its
				// context parameter shadows the activity field, which is why the schedule branch
				// reaches the field through PremiumOptionsActivity.this.
				String action = intent.getAction();

				//Handles the changes in THEME from Custom color change only
				 if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
					// Recolours the title bar and root view with the current theme colours without
					// reloading settings.
					applyThemeColors();
				}
				 
				 
				/*Called from Restore Backup activity */
  				else if (action.equals( "vblocker.intent.action.settings.update" )) {
					// Views are rebound and settings reloaded because a restore can change every
					// stored flag this screen shows.
					bindViews();
					loadSettings();
				} 
  				/*CALLED from receivers when package - 1 purchased*/
  				else if( action.equals( "vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED" ) ){
  					// Reloading settings makes the two password rows visible once the first
  					// package is bought; the lock icons change on the next onResume.
  					loadSettings();
  				}
  				/*CALLED from receivers when package - 2 purchased*/
  				else if( action.equals( "vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED" ) ){
  					
  				}
  				
  				/*Called from SCHEDULE ACTIVITY or CUSTOMIZATION */
				else if (action.equals( "vblocker.intent.action.SCHEDULE_ENABLED")) {
					// The stored value is taken as the source of truth and the checkbox redrawn,
					// keeping this screen in step with changes made elsewhere.
					scheduleEnabled  = PreferenceStore.isScheduleBlockingOn(PremiumOptionsActivity.this.context);
					updateScheduleCheckbox();
				} 
  				
				/*Called from remove ads ACTIVITY */
				else if (action.equals( "vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
					// Calls the banner loader again with the same container and ad id, passing the
					// updated purchase state to VBlockerUtils.
					loadBottomAds();
				} 
				
			}
		}
}
