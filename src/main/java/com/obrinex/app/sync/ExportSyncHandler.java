/*
 * Sync handler whose progress callback is empty unless a subclass overrides it.
 */
package com.obrinex.app.sync;

import java.util.List;

public class ExportSyncHandler extends SyncHandler {
	public void onProgress(List<ProgressInfo> info){}
}
