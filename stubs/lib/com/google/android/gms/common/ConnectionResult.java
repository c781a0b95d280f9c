/*
 * Stand-in for Google Play services (not served on Maven Central): the one result code the app
 * compares with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
