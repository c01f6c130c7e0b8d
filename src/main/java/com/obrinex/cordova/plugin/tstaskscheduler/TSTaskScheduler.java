/*
 * Adds or removes a task in TaskScheduler, keyed by a numeric task type and the action name mapped
 * from it. "add" converts the interval from seconds to milliseconds before it schedules the task.
 * Any exception returns false without calling the callback.
 */
package com.obrinex.cordova.plugin.tstaskscheduler;

import android.app.Activity;

import com.bpmonline.mobile70.R;
import com.obrinex.cordova.task.TaskAction;
import com.obrinex.cordova.task.TaskActionName;
import com.obrinex.cordova.task.TaskScheduler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class TSTaskScheduler extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        try {
            Activity activity = this.cordova.getActivity();
            if (action.equals("add")) {
                int taskType = data.getInt(0);
                long intervalInSec = data.getLong(1);
                JSONObject taskData = data.getJSONObject(2);
                String taskName = getTaskActionName(taskType);
                // For example, an interval of 900 seconds is passed as 900000 ms.
                TaskScheduler.add(activity, taskName, taskType, TimeUnit.SECONDS.toMillis(intervalInSec), taskData);
            } else if (action.equals("remove")) {
                int taskType = data.getInt(0);
                String taskName = getTaskActionName(taskType);
                TaskScheduler.remove(activity, taskName, taskType);
            } else {
                callbackContext.error(activity.getString(R.string.invalid_method_name));
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Maps a task type to its action name; only TaskAction.SYNC_SERVICE is known, and any other
     * type yields null.
     */
    private String getTaskActionName(int taskType) {
        String taskActionName = null;
        switch (taskType) {
            case TaskAction.SYNC_SERVICE:
                taskActionName = TaskActionName.SYNC_SERVICE;
                break;
        }
        return taskActionName;
    }
}
