/*
 * Stand-in for Google Play services Tasks' Task (not the real library).
 * Holds the outcome of an operation: a result or an exception. Listeners and continuations are
 * posted to the main looper, so they run after the caller's own code returns. Tasks made with
 * Tasks are finished from the start; a task returned by continueWith finishes when its
 * continuation has run.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    /** Actions waiting for this task to finish. */
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    synchronized void finish(TResult value, Exception failure) {
        result = value;
        exception = failure;
        complete = true;
        for (Runnable action : waiting) {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** The result of a successful task; a failed one throws its failure wrapped. */
    public synchronized TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Like getResult(), but a failure of the given class is thrown as it is. */
    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                try {
                    next.finish(continuation.then(Task.this), null);
                } catch (Exception e) {
                    next.finish(null, e);
                }
            }
        });
        return next;
    }

    private synchronized Task<TResult> whenComplete(Runnable action) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(action);
        } else {
            waiting.add(action);
        }
        return this;
    }
}
