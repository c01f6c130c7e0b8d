/*
 * Holds the settings of one sync run, set by the plugin or built from intent extras.
 */
package com.obrinex.cordova.service;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServiceOptions {
    public JSONObject ProgressInfo = null;
    public String NotificationCaption = "Synchronizing";
    public JSONArray SyncSteps = null;
    public JSONObject Config = null;
    public boolean IsCancelable;

    /**
     * The constructor overwrites every field, so the "Synchronizing" default never survives, and a
     * null caption stays null.
     */
    public SyncServiceOptions(boolean isCancelable, JSONObject progressInfo, String notificationCaption, JSONArray syncSteps, JSONObject config) {
        IsCancelable = isCancelable;
        ProgressInfo = progressInfo;
        NotificationCaption = notificationCaption;
        SyncSteps = syncSteps;
        Config = config;
    }
}
