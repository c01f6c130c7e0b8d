/*
 * Runs a sync by loading SyncServicePage.html into a ServiceActivity web view. Its static fields
 * (options, exception data, state, event manager) are shared with the TSSyncService plugin, which
 * sets options before starting and reads or aborts through them. onStartCommand runs a sync only
 * from NotStarted and may go foreground with a notification. onDestroy fires "destroy", resets the
 * options, notification and state, and tears down the web view.
 */
package com.obrinex.cordova.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.WindowManager;

import com.obrinex.app.android.AppBootstrapImpl;
import com.obrinex.cordova.EventManager;
import com.obrinex.cordova.FileLogger;
import com.obrinex.cordova.MainActivity;
import com.obrinex.cordova.NotificationUtils;
import com.obrinex.cordova.common.CordovaAppPackageDependencies;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SyncService extends Service {
    /**
     * Kept apart from LocationService's id 2, so the two foreground notifications do not replace
     * each other.
     */
    private static int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_GROUP_KEY = "SyncServiceNotificationGroup";
    private static NotificationManager notificationManager;
    private static Notification notification = null;
    private static PendingIntent pendingIntent;
    public static SyncServiceOptions syncOptions = null;
    public static JSONObject exceptionData = null;
    /**
     * Moves to Running in onStartCommand, to Aborted when the plugin cancels, and back to
     * NotStarted only in onDestroy.
     */
    public static SyncServiceState state = SyncServiceState.NotStarted;
    public static final EventManager eventManager = new EventManager();
    private ServiceActivity serviceActivity;
    private HandlerThread thread;

    @Override
    public void onCreate() {
        AppBootstrapImpl appBootstrap = new AppBootstrapImpl();
        appBootstrap.initialize(getApplicationContext(), new CordovaAppPackageDependencies());

        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; no sync is resumed.
        if (intent == null) {
            notification = null;
            return START_NOT_STICKY;
        } else if (!state.equals(SyncServiceState.NotStarted)) {
            return START_NOT_STICKY;
        }

        state = SyncServiceState.Running;

        boolean hideNotifications;
        Bundle bundle = intent.getExtras();
        boolean isDefaultRun = bundle.getBoolean("UseDefault");
        // A start flagged UseDefault, or one with no options from the plugin, builds cancelable
        // options from the intent extras and marks notifications hidden.
        if (isDefaultRun || syncOptions == null) {
            exceptionData = null;
            JSONArray defaultSyncSteps = null;
            String syncStepsStr = bundle.getString("syncSteps");
            if (syncStepsStr != null) {
                try {
                    defaultSyncSteps = new JSONArray(syncStepsStr);
                } catch (Exception e) {
                    FileLogger.getInstance().error(e.getMessage());
                }
            }
            hideNotifications = true;
            syncOptions = new SyncServiceOptions(true, new JSONObject(), bundle.getString("notificationCaption"), defaultSyncSteps, new JSONObject());
        } else {
            hideNotifications = bundle.getBoolean("HideNotifications");
        }

        // Before Android O a hidden run stays in the background; from O on the service always goes
        // foreground, so hideNotifications has no effect there.
        if (hideNotifications && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = null;
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification = NotificationUtils.getNotification(this, syncOptions.NotificationCaption, null, pendingIntent, NOTIFICATION_GROUP_KEY);
            startForeground(NOTIFICATION_ID, notification);
        }

        // Holds the service's lock while the web view host is created and the page is loaded; a
        // failure is only logged, and the state stays Running.
        synchronized (SyncService.this) {
            Logger logger = FileLogger.getInstance();
            try {
                WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                serviceActivity = new ServiceActivity(this, windowManager);
                serviceActivity.setIntent(intent);
                serviceActivity.loadUrl(getPageUrl());
                logger.debug("Sync service is started");
            } catch (Exception e) {
                logger.debug("Sync service've got an error. Exception: " + e.getMessage());
            }
        }

        return START_STICKY;
    }

    public static void updateNotification(Activity activity, CharSequence text) {
        // Acts only when a notification was posted; the rebuilt notification uses the same id, so
        // it replaces the current one.
        if (notification != null) {
            notification = NotificationUtils.getNotification(activity, (String) text, null, pendingIntent);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        FileLogger.getInstance().debug("Sync service is stopped");
        // Fired first, so the plugin's stopSync listener answers before the statics are reset.
        eventManager.fireEvent("destroy");
        syncOptions = null;
        notification = null;
        state = SyncServiceState.NotStarted;
        if (serviceActivity != null) {
            serviceActivity.onDestroy();
        }
        thread.quit();
    }

    private String getPageUrl() {
        return "file:///android_asset/www/SyncServicePage.html";
    }
}
