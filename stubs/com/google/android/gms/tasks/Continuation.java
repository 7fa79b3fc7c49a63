/*
 * Stand-in for Google Play services Tasks' Continuation (not the real library).
 * Turns a finished task into the result of a follow-up task (see Task.continueWith).
 */
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
