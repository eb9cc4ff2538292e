// Stand-in for Firebase's FirebaseInstanceIdService (not on Maven Central): a real Service that
// does nothing; as no token is ever issued, onTokenRefresh is never called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
