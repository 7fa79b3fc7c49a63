/*
 * Stand-in for Google Play services Tasks' factory (not the real library).
 * Makes tasks that are already finished: with a result or with a failure. The other stand-ins
 * use it to answer their calls.
 */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.finish(result, null);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        Task<TResult> task = new Task<>();
        task.finish(null, exception);
        return task;
    }
}
