/*
 * Broadcast action strings; TaskReceiver maps SYNC_SERVICE to a SyncServiceTask.
 */
package com.obrinex.cordova.task;

public final class TaskActionName {
    public static final String SYNC_SERVICE = "com.obrinex.task.SYNC_SERVICE";
}
