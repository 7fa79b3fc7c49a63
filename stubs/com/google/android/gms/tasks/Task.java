/*
 * Stand-in for Google Play services Tasks' Task (not the real library).
 * Holds the outcome of an operation: a result or an exception. Listeners and continuations are
 * never called inside the call that adds them; they are posted to the main looper, so they run
 * after the caller's own code returns (once the looper gets to them). Tasks made with Tasks are
 * finished from the start; a task returned by continueWith finishes when its continuation has run.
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
    /** Actions waiting for this task to finish; posted to the main looper when it does. */
    private List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    void setResult(TResult value) {
        List<Runnable> actions;
        synchronized (this) {
            checkNotComplete();
            result = value;
            complete = true;
            actions = waiting;
            waiting = null;
        }
        postAll(actions);
    }

    void setException(Exception failure) {
        List<Runnable> actions;
        synchronized (this) {
            checkNotComplete();
            exception = failure;
            complete = true;
            actions = waiting;
            waiting = null;
        }
        postAll(actions);
    }

    private void checkNotComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Returns the result of a successful task. A failed task throws a RuntimeException whose
     * cause is the failure; an unfinished one throws IllegalStateException.
     */
    public synchronized TResult getResult() {
        checkComplete();
        if (exception != null) {
            throw new RuntimeException("Task failed: " + exception, exception);
        }
        return result;
    }

    /**
     * Like getResult(), but a failure of the given class is thrown as it is.
     */
    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        checkComplete();
        if (exception != null && exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    private void checkComplete() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * Activity-scoped listener: it is dropped if the activity has been destroyed by the time the
     * task's outcome is delivered.
     */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }

    /**
     * The listener is called only if the task succeeds.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    /**
     * Runs the continuation on the main looper once this task has finished, whatever its outcome.
     * The returned task gets the continuation's return value, or fails with what it throws.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
        final Task<TContinuationResult> next = new Task<>();
        whenComplete(new Runnable() {
            @Override
            public void run() {
                TContinuationResult value;
                try {
                    value = continuation.then(Task.this);
                } catch (Exception e) {
                    next.setException(e);
                    return;
                }
                next.setResult(value);
            }
        });
        return next;
    }

    private void whenComplete(Runnable action) {
        synchronized (this) {
            if (!complete) {
                waiting.add(action);
                return;
            }
        }
        post(action);
    }

    private static void postAll(List<Runnable> actions) {
        for (Runnable action : actions) {
            post(action);
        }
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
