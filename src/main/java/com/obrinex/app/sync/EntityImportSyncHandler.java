/*
 * Import result handler whose progress callback defaults to doing nothing.
 */
package com.obrinex.app.sync;

public abstract class EntityImportSyncHandler extends SyncResultHandler<ImportSyncResult> {
    public void onProgress(ProgressInfo info) {}
}
