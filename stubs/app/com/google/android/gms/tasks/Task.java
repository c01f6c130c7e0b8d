/*
 * Stand-in for Google Play services' Task, which no registry serves: the already finished result
 * of an operation, successful unless it holds a failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception failure;

    /** A finished task; a null failure means it succeeded. */
    public Task(Exception failure) {
        this.failure = failure;
    }

    public boolean isSuccessful() {
        return failure == null;
    }

    /** The task is already finished, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
