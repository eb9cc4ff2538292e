// Stand-in for Play services' Scope (not on Maven Central): an OAuth scope, named by its URI;
// the stand-in signs nobody in, so the URI is not kept.
package com.google.android.gms.common.api;

/**
 * Instances compare by identity here; Play services' Scope compares by its URI.
 */
public final class Scope {

	public Scope(String scopeUri) {
	}
}
