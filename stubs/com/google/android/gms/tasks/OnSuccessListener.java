/*
 * Stand-in for Google Play services Tasks' OnSuccessListener (not the real library).
 * Receives the result of a task that finished successfully.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
