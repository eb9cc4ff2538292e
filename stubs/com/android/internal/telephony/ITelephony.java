// Stand-in for Android's hidden ITelephony (com.android.internal.telephony, not in the public
// SDK; the API jar's copy has no endCall): the members CallSmsBlocker calls, with the nested Stub
// whose asInterface it reaches by reflection. Stub is a device stand-in: it counts the calls it
// ended and answered, for a test to read.
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

	/** Ends the current call; true when it was ended. */
	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	class Stub extends Binder implements ITelephony {

		/** Calls ended and answered through the stand-in. */
		public static int endedCalls, answeredCalls;

		public static ITelephony asInterface(IBinder binder) {
			return new Stub();
		}

		@Override
		public boolean endCall() {
			synchronized (Stub.class) {
				endedCalls++;
			}
			return true;
		}

		@Override
		public void answerRingingCall() {
			synchronized (Stub.class) {
				answeredCalls++;
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
