/*
 * Stand-in for Google Play services' ConnectionResult (not the real library).
 * Holds the status code that means Play services are present and usable.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
