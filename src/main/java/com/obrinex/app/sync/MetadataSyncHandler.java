/*
 * Sync handler whose step start and finish callbacks both do nothing.
 */
package com.obrinex.app.sync;

public class MetadataSyncHandler extends SyncResultHandler<SyncResult<Boolean>> {
	
	@Override
	public void onStepStart(SyncStep step) {
	}
	
	@Override
	public void onStepFinish(SyncStep step) {
	}
}
