package com.obrinex.app.sync;

/**
 * Every callback defaults to a no-op, so subclasses override only the events they need.
 */
public abstract class SyncHandler {

	/**
	 * Event comes after synchronization start
	 */
	public void onStart() {
	}

	/**
	 * Event comes after synchronization stop
	 */
	public void onStop() {
	}

	/**
	 * Event comes after synchronization finish
	 */
	public void onFinish() {
	}

	/**
	 * Event comes after synchronization error
	 */
	public void onError(SynchronizationException ex) {
	}
}
