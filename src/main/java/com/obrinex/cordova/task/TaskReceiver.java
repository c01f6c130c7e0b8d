/*
 * Wakeful broadcast receiver that turns task action broadcasts into tasks and runs them, or parks
 * network-dependent ones until connectivity returns. A task action goes through getTask and
 * runTask; with no network and a task that needs one, the task is stored in a static map keyed by
 * action, so a later request for the same action replaces the parked one. A connectivity broadcast
 * that finds a network runs waiting tasks from the map and removes them. The wake lock is released
 * after handling.
 */
package com.obrinex.cordova.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obrinex.core.android.Utils;

import java.util.HashMap;
import java.util.Map;

public class TaskReceiver extends WakefulBroadcastReceiver {
    /**
     * Static so parked tasks outlive the receiver instance that stored them; shared by all
     * receivers in the process.
     */
    static HashMap<String, BaseTask> waitingConnectionTasks = new HashMap<String, BaseTask>();

    public TaskReceiver() {
        super();
    }

    private void receiveIntent(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        String action = intent.getAction();
        if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (Utils.hasNetworkConnection(applicationContext)) {
                //run waiting task
                for (Map.Entry<String, BaseTask> entry : waitingConnectionTasks.entrySet()) {
                    BaseTask task = entry.getValue();
                    String key = entry.getKey();
                    task.run();
                    //clear task from waiting
                    waitingConnectionTasks.remove(key);
                }
            }
        } else {
            // Any other action is treated as a task request; an action getTask does not know
            // yields no task and is ignored.
            runTask(applicationContext, action, intent.getExtras());
        }
    }

    private BaseTask getTask(Context applicationContext, String action) {
        if (TaskActionName.SYNC_SERVICE.equals(action)) {
            return new SyncServiceTask(applicationContext);
        } else {
            return null;
        }
    }

    private void runTask(Context applicationContext, String action, Bundle bundle) {
        BaseTask task = getTask(applicationContext, action);
        if (task != null) {
            if (bundle != null) {
                task.setParams(bundle);
            }
            if (!Utils.hasNetworkConnection(applicationContext) && task.getIsNetworkDependent()) {
                waitingConnectionTasks.put(action, task);
            } else {
                task.run();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiveIntent(context, intent);
        completeWakefulIntent(intent);
    }
}
