// Stand-in for Google+ Person in Play services (not on Maven Central): the signed-in user's
// profile. Plus.PeopleApi never returns one, as the stand-in client never connects.
package com.google.android.gms.plus.model.people;

public interface Person {

	/** Called under its obfuscated name; its result is not used. */
	Object f();

	Name getName();

	Image getImage();

	int getGender();

	interface Name {
		String getGivenName();

		String getFamilyName();
	}

	interface Image {
		String getUrl();
	}
}
