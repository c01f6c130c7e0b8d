/*
 * Lifecycle states that SyncAdapter moves between under its lock.
 */
package com.obrinex.app.sync;

public enum SyncState {
	DEFAULT,
	RUNNING,
	STOPPED
}
