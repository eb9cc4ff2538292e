// Stand-in for Firebase's RemoteMessage (not on Maven Central): a push message, its sender and
// its notification payload. The stand-in service receives none.
package com.google.firebase.messaging;

/**
 * An interface here; Firebase's RemoteMessage is a class.
 */
public interface RemoteMessage {

	String getFrom();

	Notification getNotification();

	interface Notification {
		String getBody();
	}
}
