/*
 * Stand-in for Google Play services' ApiException (not the real library).
 * A failed API call, carrying the call's status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
