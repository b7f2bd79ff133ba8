/*
 * Stand-in for Google Play services (a device service, not served as a package): only the members
 * that the app calls. The services are always available on this stand-in.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** One registration token for this install, made on the first call. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return AdvertisingIdClient.installValue(context, "registration_token");
    }
}
