/*
 * Called when the messaging instance token changes. It fetches the new token and only writes it to
 * the debug log; the token is neither stored nor sent anywhere.
 */
package com.lorreto.vblocker;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorreto.vblocker.util.DebugLog;

public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.logWithTag("TEST", "Refreshed token: " + refreshedToken);

    }
}
