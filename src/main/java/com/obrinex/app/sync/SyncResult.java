/*
 * Immutable holder for a single sync outcome value of any type.
 */
package com.obrinex.app.sync;

public class SyncResult<T> {
	
	private T value;
	
	public SyncResult(T value) {
		this.value = value;
	}
	
	public T getValue() {
		return this.value;
	}
}
