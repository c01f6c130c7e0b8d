/*
 * Answers the querySysSetting action by reading a named system setting through DataService on a
 * Cordova pool thread and returning it as JSON. Any other action gets a localized error converted
 * to the shared JSON error shape. The setting name is read on the calling thread, so a missing
 * argument throws JSONException out of execute before anything is queued.
 */
package com.obrinex.cordova.plugin.tsdataservice;

import android.app.Activity;

import com.bpmonline.mobile70.R;
import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.service.DataService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSDataServicePlugin extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
      throws JSONException {

    if ("querySysSetting".equals(action)) {
      // Reading the name here, before queuing, lets the lambda capture a plain String instead of
      // the argument array.
      final String name = args.getString(0);
      cordova.getThreadPool().execute(() -> querySysSetting(name, callbackContext));
      return true;
    }

    Activity activity = cordova.getActivity();
    // The message joins the action name with the localized invalid_method_name text, so the caller
    // can see which action was rejected.
    callbackContext.error(ExceptionJSONConverter.convert(
        new UnsupportedOperationException(
            action + ": " + activity.getString(R.string.invalid_method_name))));
    return false;
  }

  private void querySysSetting(String name, CallbackContext callbackContext) {
    try {
      // A new DataService is built for each query, so no state is shared between calls.
      DataService dataService = new DataService();
      // The query runs on a pool thread, and any failure is converted to the same JSON error
      // shape. An unknown setting (null) is answered as null.
      JSONObject value = dataService.querySysSetting(name);
      // Casting null to String selects the String constructor, so an unknown setting is an OK
      // result with a null payload, not an error.
      callbackContext.sendPluginResult(value != null ? new PluginResult(PluginResult.Status.OK, value)
          : new PluginResult(PluginResult.Status.OK, (String) null));
    } catch (Exception e) {
      callbackContext.error(ExceptionJSONConverter.convert(e));
    }
  }

}
