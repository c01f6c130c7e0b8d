/*
 * Schedules and cancels repeating alarms that broadcast a task action. add builds the action
 * intent, copies JSON params into its extras, wraps it in a broadcast PendingIntent keyed by the
 * taskAction request code and sets an inexact repeating RTC_WAKEUP alarm whose first run is ten
 * seconds from now. remove rebuilds an intent with the same action, package and request code so it
 * matches the scheduled one, and cancels the alarm only if such a PendingIntent exists.
 */
package com.obrinex.cordova.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskScheduler {

    public TaskScheduler() {
    }

    /**
     * Each key becomes a String extra, read with getString.
     */
    private static Bundle getBundleByParams(JSONObject params) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<?> keys = params.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            bundle.putString(key, params.getString(key));
        }
        return bundle;
    }

    public static void add(Context context, String action, int taskAction, long period, JSONObject params) throws JSONException {
        // For API 26 and above, set package name and startForegroundService
        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(context.getPackageName());
            context.startForegroundService(intent);
        }
        if (params != null) {
            intent.putExtras(getBundleByParams(params));
        }
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per action and request code, replacing its
        // extras with the new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskAction, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)), period, pendingIntent);
    }

    public static void remove(Context context, String action, int taskAction) {
        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(context.getPackageName());
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled then.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskAction, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntent);
        }
    }

}
