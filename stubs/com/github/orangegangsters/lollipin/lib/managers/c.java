// Stand-in for Lollipin's lock manager (LockManager, which the tree reaches under its obfuscated
// name c; the library is not on Maven Central). It holds the app lock that BlockerApplication
// enables with its lock activity and logo. The app shows the lock itself (PasswordActivity with
// type 4 from SplashActivity and the settings screens), so nothing here watches activities.
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.Context;

public class c {

	private static c instance;
	private AppLock appLock;

	/** The manager of this process. */
	public static synchronized c a() {
		if (instance == null) {
			instance = new c();
		}
		return instance;
	}

	/** Enables the app lock; the app starts the given lock activity itself. */
	public void a(Context context, Class<? extends AppLockActivity> lockActivity) {
		// Both arguments are ignored.
		appLock = new AppLock();
	}

	/** The lock enabled by a(Context, Class), or null before that. */
	public AppLock b() {
		return appLock;
	}
}
