// Stand-in for Play services' GoogleSignInOptions (not on Maven Central): the scopes a sign-in
// asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {

	/**
	 * DEFAULT_SIGN_IN holds no scopes here; Play services' one requests the user's ID and basic
	 * profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>());

	private final List<Scope> scopes;

	private GoogleSignInOptions(List<Scope> scopes) {
		this.scopes = scopes;
	}

	public Scope[] getScopeArray() {
		return scopes.toArray(new Scope[scopes.size()]);
	}

	public static class Builder {

		private final List<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<Scope>(options.scopes);
		}

		public Builder requestScopes(Scope scope) {
			scopes.add(scope);
			return this;
		}

		/** A further request (under its obfuscated name); the stand-in asks for nothing more. */
		public Builder b() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
