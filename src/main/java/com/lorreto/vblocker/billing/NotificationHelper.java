/*
 * Builds and posts the app's status-bar notifications through NotificationManager, with one static
 * method per kind: blocked calls, update prompts, pushes, premium offers and profile prompts. Each
 * method builds a PendingIntent that opens an activity, builds the notification with
 * NotificationCompat.Builder, and then sets flags, sound and vibration on the built object before
 * posting it. Fixed ids tie a show method to its cancel method (update 10005, premium 10003), and
 * posting again under the same id replaces the notification already shown. The blocked-call
 * notification reads the one-shot silent flag held in AppState and clears it, so the flag affects
 * only the next blocked notification.
 */
package com.lorreto.vblocker.billing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.EditProfileActivity;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.SplashActivity;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

public class NotificationHelper {

	/**
	 * Method that displays notification in system bar.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showBlockedNotification(Context context, String message, boolean isFinalized) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, BlacklistActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int notificationId = PreferenceStore.getNotiId(context);
		// Cancelling under the stored id and then posting under that same id removes the previous
		// blocked notification, so one entry shows the latest message.
		nm.cancel(notificationId);

		PreferenceStore.setNotiId(context, notificationId);
		// FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead of
		// keeping the old ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification_blocked_icon).setContentTitle(context.getString(R.string.app_name)).setContentText(message).setAutoCancel(true);
		// The notification is built before sound and vibration are chosen; the fields set below
		// are changed directly on this object and are read when notify posts it.
		final Notification notification = builder.build();

		DebugLog.log("isSilentNotification-->" + AppState.getInstance().getSilentNotification());

		// The silent flag mutes only this one notification: it skips the vibration and sound
		// checks, and the else branch resets the flag.
		if (!AppState.getInstance().getSilentNotification()) {

			if (PreferenceStore.isVibration(context)) {
				// Using |= adds vibration to whatever defaults the builder already set, rather
				// than replacing them.
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (PreferenceStore.isSound(context)) {
				try {
					notification.sound = PreferenceStore.isCustomRing(context) ? Uri.parse(PreferenceStore.getCustomRingUri(context)) : PreferenceStore
							.getNotificationTone(context).equalsIgnoreCase("Default") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri
							.parse("android.resource://" + context.getPackageName() + "/raw/" + PreferenceStore.getNotificationTone(context));
				} catch (Exception e) {
					// If reading or parsing the sound setting throws, the notification is still
					// posted, only without a sound.
					e.printStackTrace();
				}
			}
		} else {
			// The flag is cleared here so that the next blocked notification alerts normally
			// again.
			AppState.getInstance().setSilentNotification(false);
		}

		nm.notify(notificationId, notification);
	}

	public static void showUpdateNotification(Context context, String title, String message) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.slider_updates, message, System.currentTimeMillis());
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		// CLEAR_TASK together with NEW_TASK starts SplashActivity in a fresh task, with the app's
		// earlier activities removed.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// SplashActivity receives this extra so it can tell that it was opened from the update
		// notification.
		notificationIntent.putExtra("for_force_update", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setContentTitle(title);
		nb.setContentText(message);
		nb.setSmallIcon(R.drawable.slider_updates);
		nb.setWhen(System.currentTimeMillis());

		nb.setContentIntent(pendingIntent);

		notification = nb.getNotification();

		// FLAG_ONLY_ALERT_ONCE keeps a repost under the same id from playing sound or vibrating
		// again while the notification is still showing.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.defaults = Notification.DEFAULT_VIBRATE;

		// This fixed id is the one cancelUpdateNotification removes.
		int notId = 10005;
		nm.notify(notId, notification);

	}

	public static void cancelUpdateNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(10005);
	}

	public static void showPushNotification(Context context, String title, String message, Intent notificationIntent) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is derived from the current time, so successive pushes usually get separate
			// entries instead of replacing one another.
			int notificationId = (int) Math.abs(System.currentTimeMillis());
			Notification notification = new Notification(R.drawable.push_icon, message, System.currentTimeMillis());
			// setFlags replaces any flags that the caller's intent already carried.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 with FLAG_UPDATE_CURRENT means that an earlier matching push
			// PendingIntent has its extras replaced by this intent's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
			nb.setContentTitle(context.getString(R.string.app_name));
			nb.setContentText(message);
			nb.setSmallIcon(R.drawable.push_icon);
			nb.setWhen(System.currentTimeMillis());

			nb.setContentIntent(pendingIntent);

			notification = nb.getNotification();

			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.defaults = Notification.DEFAULT_VIBRATE;

			nm.notify(notificationId, notification);
		} catch (Exception e) {
			// Any failure is only printed, and no notification is posted.
			e.printStackTrace();
		}
	}

	public static void cancelReminderNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(10002);
	}

	public static void showPremiumNotification(Context context, String message) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noti_premium_purchase);
			Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

			// If either image fails to decode, the method returns without posting anything.
			if (bitMap == null || pic == null) {
				return;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, PremiumActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

			// PRIORITY_MAX ranks the offer above normal notifications.
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(message).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_MAX).setLargeIcon(pic);
			builder.setSmallIcon(R.drawable.ic_menu_cart);
			// The big-picture style shows the premium image when expanded, and the summary line
			// repeats the message.
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitMap).setSummaryText(message));

			Notification notification = builder.build();

			int notificationId = 10003;
			// The id 10003 is the one cancelPremiumNotification removes.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			nm.notify(notificationId, notification);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	public static void showProfileNotification(Context context, String message) {

		Intent notificationIntent = new Intent(context, EditProfileActivity.class);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.push_icon, message, System.currentTimeMillis());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setContentTitle(context.getString(R.string.app_name));
		nb.setContentText(message);
		nb.setSmallIcon(R.drawable.push_icon);
		nb.setWhen(System.currentTimeMillis());

		nb.setContentIntent(pendingIntent);

		notification = nb.getNotification();

		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.defaults = Notification.DEFAULT_VIBRATE;

		// The profile prompt uses its own fixed id, so a new prompt replaces the one shown
		// earlier.
		int notId = 10004;
		nm.notify(notId, notification);

	}

	public static void cancelPremiumNotification(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Failures while cancelling are ignored.
			nm.cancel(10003);
		} catch (Exception e) {

		}
	}
}
