/*
 * Integer task ids of the kind TaskScheduler takes as PendingIntent request codes.
 */
package com.obrinex.cordova.task;

public final class TaskAction {
    public static final int SYNC_SERVICE = 0;
}
