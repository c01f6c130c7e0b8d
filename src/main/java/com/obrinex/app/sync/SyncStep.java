/*
 * Synchronization phases, each carrying a fixed integer index that getValue returns. The indices
 * are not contiguous.
 */
package com.obrinex.app.sync;

public enum SyncStep {
	
	METADATA (0),
	EXPORT_DATA (1),
	IMPORT_DATA (2),
	
	SYSTEM_SETTINGS (8),
	
	// additional
	UPDATE_STRUCTURE (9),
	SYSTEM_DATA(10);
	
	int index;
	
	SyncStep(int index) {
		this.index = index;
	}
	
	public int getValue() {
		return this.index;
	}
}
