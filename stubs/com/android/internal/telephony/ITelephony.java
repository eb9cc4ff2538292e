// Compile-time form of Android's hidden ITelephony (com.android.internal.telephony, not in the
// public SDK; the API jar's copy has no endCall): only the members CallSmsBlocker calls, so that
// it compiles. At run time the platform's own class is loaded, not this file.
package com.android.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

	/** Ends the current call; true when it was ended. */
	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;
}
