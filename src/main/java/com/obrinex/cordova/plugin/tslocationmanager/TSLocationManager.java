/*
 * Answers the "getLocation" plugin action with a single location result. execute stores the
 * callback, timeout and last-known flag in fields, then either requests both location permissions
 * or calls getLocation at once. onRequestPermissionResult resumes from those same fields once the
 * grant arrives. getLocation wraps the callback in a listener and passes it, with the stored
 * timeout and flag, to LocationManagerHelper, which reports back through that listener.
 */
package com.obrinex.cordova.plugin.tslocationmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.bpmonline.mobile70.R;
import com.obrinex.cordova.LocationManagerHelper;
import com.obrinex.core.android.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.geolocation.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class TSLocationManager extends CordovaPlugin {

  /**
   * Both coarse and fine location must be held, and this same array is passed to the permission
   * request.
   */
  private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
  /**
   * Only the latest request is kept, so a second call that arrives before the first finishes
   * replaces the callback the first result will go to.
   */
  private CallbackContext callback;
  private int timeout;
  private boolean useLastKnownLocation;

  private final int PERMISSIONS_REQUEST_CODE = 0;

  private void getLocation() {
    Activity activity = this.cordova.getActivity();
    LocationManagerHelper.Listener listener = new LocationManagerHelper.Listener() {

      @Override
      public void onSuccess(JSONObject returnJson) {
        // A null result is reported as an empty success rather than as a JSON payload.
        if (returnJson == null) {
          callback.success();
        } else {
          callback.success(returnJson);
        }
      }

      @Override
      public void onFailure(String errorMessage) {
        callback.error(errorMessage);
      }

      @Override
      public void onFailure(int code) {
        callback.error(code);
      }
    };
    LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
    LocationManagerHelper locationManagerHelper = new LocationManagerHelper(locationManager, listener, timeout, useLastKnownLocation, cordova.getActivity());
    locationManagerHelper.getLocation();
  }

  /**
   * Returns false at the first permission not yet granted, and true only if every entry in
   * permissions is held.
   */
  private boolean hasPermission() {
    for(String p : permissions) {
      if(!PermissionHelper.hasPermission(this, p)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

    try {
      Activity activity = this.cordova.getActivity();
      if (action.equals("getLocation")) {
        // args[0] is the timeout and args[1] the last-known flag. A missing or wrongly typed entry
        // throws, and the catch below reports it.
        timeout = args.getInt(0);
        useLastKnownLocation = args.getBoolean(1);
        this.callback = callbackContext;
        if(!hasPermission()) {
          PermissionHelper.requestPermissions(this, PERMISSIONS_REQUEST_CODE, permissions);
        } else {
          getLocation();
        }
      } else {
        callbackContext.error(activity.getString(R.string.invalid_method_name));
        return false;
      }
    } catch(Exception exception) {
      // Any failure, including bad arguments, reaches the caller as an error string with a stack
      // trace, and execute returns false.
      callbackContext.error(Utils.writeErrorStackTrace(exception, "TSLocationManager"));
      return false;
    }

    return true;
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    // Continues the request stored by execute, unless a permission was denied.
    for (int r : grantResults) {
      // An empty grantResults array skips this loop and goes straight on to getLocation.
      if (r == PackageManager.PERMISSION_DENIED) {
        callback.error("PERMISSION_DENIED_ERROR");
        return;
      }
    }
    getLocation();
  }
}
