// Stand-in for Play services' GoogleApiClient (not on Maven Central): it never connects; each
// connect ends in onConnectionFailed (SIGN_IN_FAILED, no resolution) on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<OnConnectionFailedListener> failedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		this.failedListeners = failedListeners;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (OnConnectionFailedListener listener : failedListeners) {
					listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
				}
			}
		});
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}

	/**
	 * False even right after connect here, whereas Play services reports true until the attempt
	 * ends.
	 */
	public boolean isConnecting() {
		return false;
	}

	public static class Builder {

		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		/** Never called, as the stand-in never connects. */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/** The API to connect to (such as Plus.API); the stand-in connects to none. */
		public Builder addApi(Object api) {
			return this;
		}

		/**
		 * The scope is dropped here; Play services adds it to the sign-in request.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListeners);
		}
	}
}
