/*
 * Starts and stops the background LocationService from the "run" and "stop" actions. "run" stores
 * the update interval and notification caption in fields, then either requests fine location
 * permission or starts the service at once. onRequestPermissionResult starts the service from
 * those same fields after the grant. The values reach the service as Intent extras.
 */
package com.obrinex.cordova.plugin.tslocationservice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bpmonline.mobile70.R;
import com.obrinex.cordova.service.LocationService;
import com.obrinex.core.android.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TSLocationService extends CordovaPlugin {

  private CallbackContext callbackContext;
  private long interval;
  private String notificationCaption;

  private void startService() {
    Activity activity = this.cordova.getActivity();
    Intent intent = new Intent(activity, LocationService.class);
    intent.putExtra("UpdateInterval", interval);
    intent.putExtra("NotificationCaption", notificationCaption);
    Utils.startService(activity, intent);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    // Stored before the action is checked, so that onRequestPermissionResult reports a denial on
    // the callback of the latest call.
    this.callbackContext = callbackContext;

    try {
      Activity activity = this.cordova.getActivity();
      if (action.equals("run")) {

        interval = args.getLong(0);
        notificationCaption = args.getString(1);
        if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
          // onRequestPermissionResult does not check request code 0 and handles every result the
          // same way.
          PermissionHelper.requestPermission(this, 0, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
          startService();
        }
      } else if (action.equals("stop")) {
        // Neither this branch nor a successful "run" sends a result, so only errors ever reach the
        // callback.
        activity.stopService(new Intent(activity, LocationService.class));
      } else {
        callbackContext.error(activity.getString(R.string.invalid_method_name));
        return false;
      }
    } catch(Exception exception) {
      callbackContext.error(Utils.writeErrorStackTrace(exception, "LocationService"));
      return false;
    }

    return true;
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    for (int r : grantResults) {
      // A single denied entry fails the whole request, and the service starts only if no entry was
      // denied.
      if (r == PackageManager.PERMISSION_DENIED) {
        this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "PERMISSION_DENIED_ERROR"));
        return;
      }
    }
    this.startService();
  }
}
