/*
 * Runs in-app billing for the premium packs through an IabHelper and mirrors ownership into
 * PreferenceStore flags that the rest of the app reads. init creates the helper and starts an
 * asynchronous setup. When setup succeeds, the inventory query runs and its listener rewrites the
 * stored flags from what is owned, with the pro pack forcing every other flag on. launchPurchase
 * starts a purchase flow only after setup has succeeded and otherwise shows an error dialog. The
 * purchase listener sets flags for the bought product and sends broadcasts, using messageHandler
 * to chain several in a row for the pro pack.
 */
package com.lorreto.vblocker.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.theme.StringCipher;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

/**
 * This class is responsible to handle in-app billing for premium packages.
 */
public class BillingManager {

	/**
	 * The single shared instance, created on first use by getInstance; volatile makes the written
	 * reference visible to other threads.
	 */
	public static volatile BillingManager instance;

	private IabHelper billingHelper;

	private boolean setupSuccessful;

	private Context context;

	private Dialog dialog;
	/**
	 * In-memory copies of the last inventory result. Only inventoryListener writes them; purchases
	 * update PreferenceStore directly and leave these fields unchanged.
	 */
	boolean premium1Owned = false;
	boolean premium2Owned = false;
	boolean premium3Owned = false;
	boolean removeAdsOwned = false;
	boolean premiumProOwned=false;
	boolean premiumProOwned_offer=false;

	
	public IabHelper getBillingHelper(){
		return billingHelper;
	}
	
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BillingManager getInstance(){
		if (instance == null) {
		    instance = new BillingManager();
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a BillingManager.
	 */
	private BillingManager (){
		
	}
	/**
	 * Replaces the context that the listeners, the handler broadcasts and the dialog theming all
	 * read.
	 */
	public void setContext(Context context){
		this.context = context;
	}

	
	
		/** Initialize billing **/
		public void init(Context context) {
			this.context = context;
			// The helper is built with a second argument produced at run time by the session
			// manager's decrypt. It must exist before queryInventory or launchPurchase can use it.
			billingHelper = new IabHelper(context,
					BlockerApplication.getSessionManager().decrypt("IfJB+HTEVThzCudqEKCWVCfzipSl9oq9kne4b2BIQQjF/GIK3cNVu7D3VZIjGpN7IZi2do2e0D1n8Fr0jgK0P8BOlO9CaqNUNPcIb3ztcMVWDO6rwMDPx6KzPbCq8NVYshgV7CENFDvjny7W5elePJ1wDh32PqdYYjeDigij2XsXyKin4EMBJWauX2SNuSxUIeSjSZGQPvj37eNa8u9jJ0OOhZ6L3R/vA9rvH8x1wJLqv5yOCawVLJOMCN7huHSSyhwLP7VHCsJNxqTP6Ft5ukFpH0XBjFyV0nWVS1Q+tFpfza4CfMfyyBVijxUDsWrN8sN8lnx9+WVWTY36Gdp8sB8bO8Isq7bTVRExdoxi/5kc81JNkXmPjddOpl83fuOH87AtE6bvaOg1njNyHrBHRgt7v/lTyE6pS+kqWJqN6Xwdq6SihqFhPPlMWuFkp4v2LZOkkgKiBmEw7/O8qu3Q3u//qNzDp9PtGPSBl5idOX5NAWTDNjBU9TrE2VdhJoxAOifevNKz22S5tFCwkefJag=="));

					billingHelper.enableDebugLogging(false);

					// Setup finishes asynchronously. Until this callback runs, setupSuccessful
					// stays false, so a launchPurchase made in that window shows the error dialog
					// instead.
					billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							DebugLog.logWithTag("TEST","IAP Setup finished.");
							// On the true branch the inventory query starts at once, so the stored
							// flags are refreshed as soon as billing is usable. Otherwise the flag
							// stays false and no query runs.
							if (result.b()) {
								setupSuccessful = true;
								DebugLog.logWithTag("TEST","IAP Setup successful. Querying inventory.");
								queryInventory();

								
							} else {
								setupSuccessful = false;

							}
						}
					});

		}

		/**
		 * Does nothing unless setup succeeded; the result arrives in inventoryListener.
		 */
		private  void queryInventory() {
			if (setupSuccessful) {
				billingHelper.queryInventoryAsync(inventoryListener);
					
				
			} 

		}
	
	

	/* Listener that's called when we finish querying the items and subscriptions we
    own */
 IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            DebugLog.logWithTag("TEST","IAP Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                DebugLog.logWithTag("TEST","IAP mBillingHelper null");
                return;
            }

            // Is it a failure?
            if (result.c()) {
                DebugLog.logWithTag("TEST","IAP Failed to query inventory: " + result);
                return;
            }

            DebugLog.logWithTag("TEST","IAP Query inventory was successful.");
            // Falls back to the application context when none has been supplied. If that is also
            // null, nothing is stored and only the log in the else branch runs.
            if(context == null){
            context = BlockerApplication.getAppContext();
            }

            if(context != null){
	            // Each flag comes from checking the inventory against a product id decrypted at
	            // run time; purchaseListener matches against the same decrypted ids.
	            premium1Owned = inventory.a(BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ=="));
	            premium2Owned = inventory.a(BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaNPkIXk605Sg=="));
	            premium3Owned = inventory.a(BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaUcd+xpVYZQA=="));
	            removeAdsOwned = inventory.a(BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhZGeG2vI0B3tA=="));
				premiumProOwned = inventory.a(BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhagjynMsAvbeA=="));



            // The stored flags are overwritten with the queried state, so an item no longer owned
            // is cleared just as an owned one is set.
            PreferenceStore.setPremium1Purchased(context, premium1Owned);
            PreferenceStore.setPremium2Purchased(context, premium2Owned);
            PreferenceStore.setPremium3Purchased(context, premium3Owned);
			PreferenceStore.setRemoveAds(context, removeAdsOwned);



				
				// Owning the pro pack overrides the individual results just written and forces
				// every pack and remove-ads on. For example, with pro owned and pack 2 not owned,
				// pack 2 is still stored as purchased.
				if(premiumProOwned){
					PreferenceStore.setPremiumPro(context,true);
					PreferenceStore.setRemoveAds(context,true);
					PreferenceStore.setPremium3Purchased(context,true);
					PreferenceStore.setPremium2Purchased(context,true);
					PreferenceStore.setPremium1Purchased(context,true);
				}else {
					PreferenceStore.setPremiumPro(context, premiumProOwned);
				}
	            
	            
	            DebugLog.logWithTag("TEST","IAP PACK1 "+ premium1Owned);
	            DebugLog.logWithTag("TEST","IAP PACK2 "+ premium2Owned);
                DebugLog.logWithTag("TEST","IAP PACK3 "+ premium3Owned);
                DebugLog.logWithTag("TEST","IAP PACK_REMOVEADS "+ removeAdsOwned);
                DebugLog.logWithTag("TEST","IAP PACKPRO "+ premiumProOwned);

        }else{
            DebugLog.logWithTag("TEST","IAP mGotInventoryListener context null");
        }
    }
};

/**
 * Callback that notifies when a purchase is finished.
 */
IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
      {
          // On this branch nothing is stored or broadcast.
          if (result.c()) {
        	  DebugLog.logWithTag("TEST","IAP result.isFailure() ");
              return;
          }      
          else if (purchase != null) {
        	  	// The purchase's value is compared with each product id, decrypted through a new
        	  	// StringCipher built on the shared context that launchPurchase set. The first
        	  	// match wins, and a purchase that matches no id, or a null purchase, changes
        	  	// nothing.
        	  	if (purchase.b().equals(
      					new StringCipher(context).decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ=="))) {
        	  		DebugLog.logWithTag("TEST","IAP setPremium1Purchased true ");
    				// Pack 1 also grants remove-ads. It clears its own offer flag and the
    				// remove-ads dialog flag before announcing the purchase.
    				PreferenceStore.setOffer1Premium(context, false);
    				PreferenceStore.setPremium1Purchased(context, true);
        	  		PreferenceStore.setRemoveAds(context, true);
        			PreferenceStore.setRemoveAdsDialog(context, false);
        	  		context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED"));
    			} else if (purchase.b().equals(
    					new StringCipher(context).decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaNPkIXk605Sg=="))) {
    				DebugLog.logWithTag("TEST","IAP setPremium2Purchased true ");
    				// Packs 2 and 3 set only their own purchased flag and clear only their own
    				// offer flag.
    				PreferenceStore.setOffer2Premium(context, false);
    				PreferenceStore.setPremium2Purchased(context, true);
    				context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED"));
    			} else if (purchase.b().equals(
    					new StringCipher(context).decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaUcd+xpVYZQA=="))) {
    				DebugLog.logWithTag("TEST","IAP setPremium3Purchased true ");
					PreferenceStore.setOffer3Premium(context, false);
    				PreferenceStore.setPremium3Purchased(context, true);
        	  		context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED"));
    				
    			} else if (purchase.b().equals(
    					new StringCipher(context).decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhZGeG2vI0B3tA=="))) {
    				DebugLog.logWithTag("TEST","IAP setRemove Ads true ");
    				// The remove-ads purchase sets the same two ad flags as pack 1 but marks no
    				// pack as bought.
    				PreferenceStore.setRemoveAds(context, true);
    	  			PreferenceStore.setRemoveAdsDialog(context, false);
    	  			context.sendBroadcast(new Intent("vblocker.intent.action.REMOVE_ADS_PURCHASED"));
    		  	
    			} else if (purchase.b().equals(
    					new StringCipher(context).decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhagjynMsAvbeA=="))) {
					DebugLog.logWithTag("TEST","IAP set Premium pro true ");
					// Pro clears every offer flag and marks every pack and remove-ads as bought,
					// matching the override in inventoryListener.
					PreferenceStore.setOffer1Premium(context, false);
					PreferenceStore.setOffer2Premium(context, false);
					PreferenceStore.setOffer3Premium(context, false);
					PreferenceStore.setOfferUserPremium(context, false);

    				PreferenceStore.setPremiumPro(context, true);
    				PreferenceStore.setRemoveAds(context, true);
    				PreferenceStore.setPremium3Purchased(context, true);
    				PreferenceStore.setPremium2Purchased(context, true);
    				PreferenceStore.setPremium1Purchased(context, true);
    				
    	  			PreferenceStore.setRemoveAdsDialog(context, false);
    	  			// Instead of broadcasting here, this schedules message 1 after 10 ms, and
    	  			// messageHandler then sends five broadcasts one after another.
    	  			if (context != null && messageHandler != null) {
    						messageHandler.sendEmptyMessageDelayed(1, 10);
    	  			}
					return;
    			}
          }
      }
};

	/*
 * Handler used to fire multiple broadcasts.
 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each step removes any pending copy of its own code, broadcasts one action and
			// schedules the next code 100 ms later. Started with code 1 after 10 ms, the
			// broadcasts go out at about 10, 110, 210, 310 and 410 ms.
			if (msg.what == 1) {
				messageHandler.removeMessages(1);
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(2, 100);

			} else if (msg.what == 2) {
				messageHandler.removeMessages(2);
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(3, 100);

			} else if (msg.what == 3) {
				messageHandler.removeMessages(3);
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(4, 100);

			} else if (msg.what == 4) {
				messageHandler.removeMessages(4);
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.REMOVE_ADS_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(5, 100);

			} else if (msg.what == 5) {
				messageHandler.removeMessages(5);
				// Code 5 schedules nothing further, so the chain ends here, with the pro action
				// sent after all four pack and remove-ads broadcasts.
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.PREMIUM_PRO_PURCHASED"));
			}
		}
			
	};



	public void launchPurchase(Activity activity,String productID) {
		// Keeps the Activity as the shared context, so purchaseListener and the handler broadcast
		// through it.
		this.context = activity;
		if (setupSuccessful) {
			if (billingHelper != null) {
				billingHelper.a();

				DebugLog.logWithTag("TEST","IAP startPurchaseFlow ");

				// 1001 is the request code passed to the helper, and the outcome is delivered to
				// purchaseListener.
				billingHelper.launchPurchaseFlow(activity, productID, 1001, purchaseListener);
			}
		} else {
			// If setup has not finished or has failed, an error dialog is shown and no purchase
			// starts. Passing true leaves it with a single OK button.
			showDialog(activity.getResources().getString(R.string.error),
					activity.getResources().getString(R.string.login_needed_message),
					activity.getResources().getString(R.string.ok),
					activity.getResources().getString(R.string.cancel), true,
                    activity);

		}
	}
	
	/**
	 * Builds a themed, translucent dialog with no title bar from delete_custom_dialog_view, using
	 * the theme's action bar drawable and button styles.
	 */
	private void showDialog(String title, String message, String positiveText,
			String negativeText, boolean isOkCancel,  Activity activity) {
		LayoutInflater inflater = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View customDialogView = inflater.inflate(R.layout.delete_custom_dialog_view, null);

		((LinearLayout) customDialogView.findViewById(R.id.contents_view))
				.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		
		RelativeLayout titleBarView = (RelativeLayout) customDialogView
				.findViewById(R.id.title_bar_view);
		Button okButton = (Button) customDialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) customDialogView
				.findViewById(R.id.cancel_button);
		ImageView dividerImage = (ImageView) customDialogView
				.findViewById(R.id.divider);
		
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity,
				-1));
		okButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(activity,
				-1));
		cancelButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		TextView titleView = (TextView) customDialogView
				.findViewById(R.id.title_textview);
		TextView messageView = (TextView) customDialogView
				.findViewById(R.id.message_textview);

		
		// Only one dialog is kept in the field, so any earlier dialog is dismissed before the new
		// one replaces it.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setContentView(customDialogView);
		// Back dismisses the dialog, but the listener returns false, so the key is not reported as
		// handled.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dialog.dismiss();

					break;
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				

			}
		});
		// Touches outside the content are ignored; only the buttons or the back key close the
		// dialog.
		dialog.setCanceledOnTouchOutside(false);
		titleView.setText(title);
		messageView.setText(message);

		// When isOkCancel is true only the OK button stays visible, the cancel button and divider
		// are hidden, and negativeText goes unused. When false, both buttons show.
		if (isOkCancel) {
			okButton.setText(positiveText);
			cancelButton.setVisibility(View.GONE);
			dividerImage.setVisibility(View.GONE);
		} else {
			okButton.setText(positiveText);
			cancelButton.setText(negativeText);
		}

		// Both buttons only dismiss the dialog; neither triggers any other action.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		dialog.show();
	}

}
