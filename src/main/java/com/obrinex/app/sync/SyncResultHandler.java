package com.obrinex.app.sync;

/**
 * Sync handler that holds the result its adapter sets before finishing. Step callbacks do nothing
 * by default.
 */
public abstract class SyncResultHandler<T> extends SyncHandler {

	private T result;

	public T getResult() {
		return this.result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	/**
	 * Event comes before a synchronization step starts
	 */
	public void onStepStart(SyncStep step) {
	}

	/**
	 * Event comes after a synchronization step finishes
	 */
	public void onStepFinish(SyncStep step) {
	}
}
