/*
 * Checked exception for sync failures. The cause-only constructor supplies a generic message and
 * keeps the cause.
 */
package com.obrinex.app.sync;

public class SynchronizationException extends Exception {

	public SynchronizationException(String message) {
		super(message);
	}

	public SynchronizationException(String message, Throwable ex) {
		super(message, ex);
	}

	public SynchronizationException(Throwable ex) {
		this("Could not complete synchronization", ex);
	}
}
