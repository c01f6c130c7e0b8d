/*
 * Drives one synchronization run through a small state machine of DEFAULT, RUNNING and STOPPED,
 * guarded by the instance lock, while subclasses supply the work in startSync. Calls flow from
 * synchronize to handler.onStart, then startSync, then either onStop, onFinish or onError. stop
 * only marks the state and calls stopSync, so subclasses must poll isStopped to end early.
 */
package com.obrinex.app.sync;

/**
 * Represents synchronizer with set of instruments to manage (synchronize, stop, start, etc.)
 */
public abstract class SyncAdapter<T extends SyncHandler> {

    private SyncState state = SyncState.DEFAULT;

    protected T handler = null;

    /**
     * Check if synchronization is running
     */
    public final boolean isRunning() {
        return this.isStateEqual(SyncState.RUNNING);
    }

    public final boolean isStopped() {
        return this.isStateEqual(SyncState.STOPPED);
    }

    /**
     * Synchronize data
     */
    public final void synchronize() throws SynchronizationException {

        // Only RUNNING blocks a new run, so an adapter left STOPPED or DEFAULT can be synchronized
        // again. The handler is called outside the lock.
        synchronized (this) {
            if (this.state == SyncState.RUNNING) {
                throw new IllegalStateException("Synchronization is already started.");
            }
            this.state = SyncState.RUNNING;
        }
        if (this.shouldHandle()) {
            this.handler.onStart();
        }
        try {
            this.startSync();
        } catch (SynchronizationException ex) {
            this.onError(ex);
            throw ex;
        }
        // Example: stop is called mid-run, so startSync sees STOPPED and returns. onStop then
        // runs, and the state stays STOPPED, so a second stop throws while a new synchronize is
        // allowed.
        if (this.isStopped()) {
            this.onStop();
        } else {
            this.onFinish();
        }
    }

    /**
     * Stop synchronization
     */
    public final void stop() {
        // Stop works from DEFAULT as well as RUNNING. stopSync is called after the lock is
        // released.
        synchronized (this) {
            if (this.state == SyncState.STOPPED) {
                throw new IllegalStateException("Synchronization is already stopped.");
            }
            this.state = SyncState.STOPPED;
        }
        this.stopSync();
    }

    /**
     * Check if now in specified sync state
     */
    public final boolean isStateEqual(SyncState state) {
        synchronized (this) {
            if (this.state == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets sync handler
     */
    public final void setHandler(T handler) {
        this.handler = handler;
    }

    public final T getHandler() {
        return this.handler;
    }

    /**
     * Synchronize all data
     */
    protected abstract void startSync() throws SynchronizationException;

    /**
     * Stop synchronization
     */
    protected void stopSync() {
    }

    /**
     * Check if a handler is set
     */
    protected final boolean shouldHandle() {
        if (this.handler != null) {
            return true;
        }
        return false;
    }

    /**
     * The state is reset before the handler is notified, so the handler can start a new run from
     * onFinish.
     */
    private void onFinish() {
        synchronized (this) {
            this.state = SyncState.DEFAULT;
        }
        if (this.shouldHandle()) {
            this.handler.onFinish();
        }
    }

    /**
     * Unlike onFinish and onError, this leaves the state as STOPPED.
     */
    private void onStop() {
        if (this.shouldHandle()) {
            this.handler.onStop();
        }
    }

    private void onError(SynchronizationException ex) {
        synchronized (this) {
            this.state = SyncState.DEFAULT;
        }
        if (this.shouldHandle()) {
            this.handler.onError(ex);
        }
    }
}
