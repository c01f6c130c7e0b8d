/*
 * States of SyncService, switched by its onStartCommand and onDestroy.
 */
package com.obrinex.cordova.service;

public enum SyncServiceState {
    NotStarted,
    Running,
    Aborted
}
