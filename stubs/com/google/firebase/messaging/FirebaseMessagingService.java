// Stand-in for Firebase's FirebaseMessagingService (not on Maven Central): a real Service that
// does nothing; no push message ever arrives, so onMessageReceived is never called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
