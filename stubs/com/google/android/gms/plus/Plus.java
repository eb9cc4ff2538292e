// Stand-in for Google+ in Play services (not on Maven Central): the API and scope a client asks
// for, and the people and account lookups, which find nobody as the stand-in client never
// connects.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	/**
	 * A bare Object here; in Play services Plus.API is an Api<Plus.PlusOptions>.
	 */
	public static final Object API = new Object();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class People {
		/** The signed-in person, or null when the client is not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			return null;
		}
	}

	public static final class Account {
		/** The account's e-mail address, or null when the client is not connected. */
		public String getAccountName(GoogleApiClient client) {
			return null;
		}
	}
}
