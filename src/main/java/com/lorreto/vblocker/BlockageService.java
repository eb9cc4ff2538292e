/*
 * Runs the call and SMS filtering as a sticky foreground service. onCreate registers receivers for
 * incoming SMS and phone-state broadcasts at the highest priority, plus an observer on the
 * contacts provider. onStartCommand shows the ongoing notification, initializes the shared
 * BlockingManager and schedules the map rebuild. The three stores are process-wide statics,
 * created lazily on first use. stopBlocking undoes the receivers and the foreground state, and
 * onDestroy calls it before removing the observer and cancelling the schedule.
 */
package com.lorreto.vblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * Service for controlling call and sms filter
 */
public class BlockageService extends Service {

	/**
	 * Set to null once unregistered, so later teardown passes skip it.
	 */
	private SmsReceiver smsReceiver;

	private CallActionsReceiver callReceiver;

	private ContactsObserver contactsObserver;

	/**
	 * Static and volatile so every component in the process reads the same instance; the getters
	 * create it on first use.
	 */
	public volatile static BlockingManager settingsStore;

	public volatile static CallSmsBlocker contactStore;

	public volatile static AppState blockStore;

	private final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
	private final String smsDeliverAction = "android.provider.Telephony.SMS_DELIVER";
	
	private final String phoneStateAction = "android.intent.action.PHONE_STATE";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Creates the manager on the first call and returns that same one on later calls.
	 */
	public static BlockingManager getSettingsStore() {
		if (settingsStore == null) {
			settingsStore = BlockingManager.create();
		}
		return settingsStore;
	}

	public static CallSmsBlocker getContactStore() {
		if (contactStore == null) {
			contactStore = CallSmsBlocker.create();
		}
		return contactStore;
	}

	public static AppState getBlockStore() {
		if (blockStore == null) {
			blockStore = AppState.create();
		}
		return blockStore;
	}

	/***************************************************************
	 * Called on service creating.
	 */
	@Override
	public void onCreate() {
		smsReceiver = new SmsReceiver();
		// Receivers are created and registered here, once for the life of the service.
		CallSmsBlocker.getInstance().initTelephony(BlockageService.this);
		callReceiver = new CallActionsReceiver();

		// Set the Broadcast Receiver for sms and call intercept.

		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction(smsReceivedAction);
		smsFilter.addAction(smsDeliverAction);
		// The maximum priority places this receiver ahead of lower-priority receivers of the same
		// broadcast.
		smsFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, smsFilter);

		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(phoneStateAction);
		callFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(callReceiver, callFilter);

		contactsObserver = new ContactsObserver();

		// The second argument true also covers URIs below the contacts URI, so any contact edit
		// reaches ContactsObserver.
		getApplicationContext()
				.getContentResolver()
				.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
						true, contactsObserver);
	}

	/***************************************************************
	 * Puts the service in the foreground; the notification opens the home
	 * screen when foreground notification is on, else the blacklist screen.
	 */
	public void startForegroundNotice() {
		if (PreferenceStore.isForegroundNotificationOn(this)) {
			@SuppressWarnings("deprecation")
			Notification n = new Notification(R.drawable.service_running_icon,
					getString(R.string.app_name), System.currentTimeMillis());

			Intent notificationIntent = new Intent(this, HomeActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pending = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this);
			mBuilder.setContentTitle(getString(R.string.app_name));
			mBuilder.setContentText(getString(R.string.service_running));
			mBuilder.setContentIntent(pending);
			mBuilder.setSmallIcon(R.drawable.service_running_icon);

			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setAutoCancel(false);
			mBuilder.setOngoing(true);
			mBuilder.setShowWhen(true);
			Notification notification = mBuilder.getNotification();

			// Both branches use id 10000, so a repeat call replaces the same foreground
			// notification instead of adding another.
			startForeground(10000, notification);

		} else {

			Intent notificationIntent = new Intent(this,
					BlacklistActivity.class);
			PendingIntent pending = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			Notification n = null;

			n = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.service_running_icon)
					.setTicker(getString(R.string.service_running))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.service_running))
					.setContentIntent(pending).setAutoCancel(false).setOngoing(true).setShowWhen(true).build();


			// Marks the notification as belonging to a foreground service before handing it to
			// startForeground.
			n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			startForeground(10000, n);

			// remove any other notification

			NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears any notification this app posted with id 0.
			myNotificationManager.cancel(0);
		}

	}

	/***************************************************************
	 * unregister sms and call filter receivers
	 */
	@Override
	public void onDestroy() {
		// stopBlocking unregisters the receivers and nulls them, so the null checks below skip a
		// second unregister.
		stopBlocking(this);
		if (contactsObserver != null) {
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(contactsObserver);
			contactsObserver = null;
		}
		try {

			if (smsReceiver != null) {
				unregisterReceiver(smsReceiver);
				smsReceiver = null;
			}
			if (callReceiver != null) {
				unregisterReceiver(callReceiver);
				callReceiver = null;
			}
		} catch (Exception e) {

		}
		try {
			VBlockerUtils.cancelCreateMap(this);
		} catch (Exception ex) {
		}

	}

	/***************************************************************
	 * Shows the foreground notification and reloads the block lists.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logWithTag("TEST", "onStartCommand");
		startForegroundNotice();

		// Reloads the block settings on every start command, not only the first.
		getSettingsStore().initialize(this);
		try {

			// A failure while scheduling the map rebuild is ignored, so the service still starts.
			VBlockerUtils.scheduleCreateMap(this, 14400000l);
		} catch (Exception e) {
		}

		// START_STICKY has the system recreate the service after it is killed, calling
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	/***************************************************************
	 * Stops blocking when asked with the stop action.
	 */
	@Override
	public boolean stopService(Intent aIntent) {
		DebugLog.logWithTag("TEST", "stopService");
		// Only an intent whose action is "action.stop" stops blocking first; any other goes
		// straight to the normal stop.
		if (aIntent.getAction().equals("action.stop")) {
			stopBlocking(this);
		}
		return super.stopService(aIntent);
	}

	/*
	 * Stop blocking any call or sms
	 */
	public void stopBlocking(Context context) {
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
		if (callReceiver != null) {
			unregisterReceiver(callReceiver);
			callReceiver = null;
		}
		// Drops the notification and leaves the foreground state before stopSelf ends the service.
		stopForeground(true);
		stopSelf();
		// Cleanup runs only if the manager was ever created.
		if (settingsStore != null) {
			settingsStore.cleanup();
		}

	}

	/***************************************************************
	 * Logs when the task is removed.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		DebugLog.log("onTaskRemoved");
	}

	/**
	 * Reacts to any contact change by reinitializing the settings store with the argument 4.
	 */
	private class ContactsObserver extends ContentObserver {

		public ContactsObserver() {
			// With a null Handler, onChange runs on the thread that dispatches the change instead
			// of being posted to the main thread.
			super(null);

		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSettingsStore().initialize(BlockageService.this, 4);
		}

	}
}
