/*
 * Bridges the web layer to SyncService through the service's static fields and standard service
 * calls. "run" stores the options and clears the exception data before it starts the service, so
 * onStartCommand can read them. "stopSync" marks the state Aborted and answers only when the
 * service fires its "destroy" event. The other actions read or write the same shared statics. An
 * unknown action or any thrown exception reports an error and returns false.
 */
package com.obrinex.cordova.plugin.tssyncservice;

import android.app.Activity;
import android.content.Intent;

import com.bpmonline.mobile70.R;
import com.obrinex.app.sync.SyncRunner;
import com.obrinex.cordova.EventManager;
import com.obrinex.cordova.service.SyncService;
import com.obrinex.cordova.service.SyncServiceOptions;
import com.obrinex.cordova.service.SyncServiceState;
import com.obrinex.core.android.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class TSSyncService extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        try {
            Activity activity = this.cordova.getActivity();
            if (action.equals("run")) {
                // progressInfo is optional and optJSONObject yields null, but index 1 must hold an
                // object, or getJSONObject throws into the catch below.
                JSONObject progressInfo = data.optJSONObject(0);
                JSONObject options = data.getJSONObject(1);
                // Options must be set before startService, because the service reads syncOptions
                // when it starts and builds defaults only if they are still null.
                SyncService.syncOptions = new SyncServiceOptions(options.optBoolean("isCancelable"), progressInfo,
                        options.optString("notificationCaption"), options.optJSONArray("syncSteps"),
                         options.optJSONObject("config"));
                SyncService.exceptionData = null;
                Intent intent = new Intent(activity, SyncService.class);
                intent.putExtra("HideNotifications", options.optBoolean("hideNotifications"));
                Utils.startService(activity, intent);
                callbackContext.success();
            } else if (action.equals("stop")) {
                Intent intent = new Intent(activity, SyncService.class);
                activity.stopService(intent);
                callbackContext.success();
            } else if (action.equals("stopSync")) {
                // When no sync is running there is nothing to abort, so the call succeeds at once.
                if (!SyncService.state.equals(SyncServiceState.Running)) {
                    callbackContext.success();
                } else {
                    SyncService.state = SyncServiceState.Aborted;
                    // The listener answers the callback on the service's destroy event and then
                    // removes itself, so later destroys do not call the finished callback again.
                    SyncService.eventManager.addListener(new EventManager.BaseEventListener() {
                        @Override
                        public void execute(String eventName) {
                            if (eventName.equals("destroy")) {
                                callbackContext.success();
                                SyncService.eventManager.removeListener(this);
                            }
                        }
                    });
                    SyncRunner.stop("app");
                }
            } else if (action.equals("setProgressInfo")) {
                JSONObject progressInfo = data.optJSONObject(0);
                // A run must have set syncOptions first; if it is null this throws and the error
                // callback fires.
                SyncService.syncOptions.ProgressInfo = progressInfo;
                if (progressInfo != null) {
                    // Progress messages may carry HTML line breaks, which become spaces in the
                    // notification, e.g. "Step 1<br>Loading" becomes "Step 1 Loading".
                    SyncService.updateNotification(activity, progressInfo.getString("message").replace("<br>", " "));
                }
                callbackContext.success();
            } else if (action.equals("setExceptionData")) {
                SyncService.exceptionData = data.optJSONObject(0);
                callbackContext.success();
            } else if (action.equals("getSyncData")) {
                JSONObject result = new JSONObject();
                SyncServiceOptions options = SyncService.syncOptions;
                if (options != null) {
                    result.put("progressInfo", options.ProgressInfo);
                    result.put("syncSteps", options.SyncSteps);
                    result.put("config", options.Config);
                    result.put("isStarted", SyncService.state.equals(SyncServiceState.Running));
                    result.put("isCancelable", options.IsCancelable);
                }
                // exceptionData is reported even when no options exist, because onDestroy does not
                // clear it, so an error stays readable after the service stops.
                result.put("exceptionData", SyncService.exceptionData);
                callbackContext.success(result.toString());
            } else {
                callbackContext.error(activity.getString(R.string.invalid_method_name));
                return false;
            }

        } catch (Exception e) {
            callbackContext.error(Utils.writeErrorStackTrace(e, "SyncService"));
            return false;
        }
        return true;
    }
}
