/*
 * Stand-in for Google Play services (a device service, not served as a package): only the members
 * that the app calls. The services are always available on this stand-in.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** Called when the registration token changes; the app overrides it to register again. */
    public void onTokenRefresh() {
    }

    /** Play services starts the app's listener with this action when the token changes. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
