/*
 * Empty step start, finish and progress callbacks; subclasses override only what they need.
 */
package com.obrinex.app.sync;

import java.util.List;

public class AppSyncHandler extends SyncResultHandler<SyncResult<AppSyncInfo>> {
    public void onStepStart(SyncStep step) {}
    public void onStepFinish(SyncStep step) {}
    public void onProgress(List<ProgressInfo> progress, SyncStep step) {}
}
