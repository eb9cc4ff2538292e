// Stand-in for Firebase's FirebaseInstanceId (not on Maven Central): the app is never registered
// for push, so it has no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return null;
	}
}
