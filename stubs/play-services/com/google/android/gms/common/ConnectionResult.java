/*
 * Stand-in for Google Play services (a device service, not served as a package): only the members
 * that the app calls. The services are always available on this stand-in.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
