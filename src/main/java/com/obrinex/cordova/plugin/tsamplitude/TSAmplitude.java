/*
 * Bridges JavaScript calls to the Amplitude analytics SDK: "init" configures the shared Amplitude
 * instance with a key, and "logEventWithParameters" records named events. A static flag, shared by
 * every instance of the plugin, blocks all other actions until an init has succeeded. Results go
 * back through the Cordova callback, either as an empty success string or as an error message.
 */
package com.obrinex.cordova.plugin.tsamplitude;

import android.app.Activity;
import android.util.Log;

import com.amplitude.api.Amplitude;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSAmplitude extends CordovaPlugin {
    /**
     * Static, so once set it stays true for the rest of the process in every plugin instance.
     */
    private static Boolean initialized = false;

    private void logEvent(String key, JSONObject params) throws JSONException {
        // Events sent without parameters get an empty properties object instead of null.
        if (params == null)
            params = new JSONObject();
        Amplitude.getInstance().logEvent(key, params);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String error = null;

        try {
            Log.d("Amplitude", action);

            // Unknown actions are rejected here too when init has not run. For example,
            // "logEventWithParameters" before "init" returns false with this message.
            if (!initialized && !action.equals("init")) {
                error = "You must initialize amplitude first using 'init' action";
                Log.d("Amplitude", error);
                callbackContext.error(error);
                return false;
            }

            if (action.equals("init")) {
                String amplitudeKey = args.getString(0);
                Activity activity = this.cordova.getActivity();
                Amplitude.getInstance().initialize(activity.getBaseContext(), amplitudeKey).enableForegroundTracking(activity.getApplication());
                Amplitude.getInstance().disableLocationListening();
                // Set only after initialize returns, so if getString or initialize throws, the
                // flag stays false and the catch reports the error.
                initialized = true;
            } else if (action.equals("logEventWithParameters")) {
                String key = args.getString(0);     // event name
                // optJSONObject gives null when the second argument is missing or is not an
                // object; logEvent turns that into an empty object.
                JSONObject params = args.optJSONObject(1);  // params
                this.logEvent(key, params);
            } else {
                error = "invalid Amplitude method: " + action;
                Log.d("Amplitude", error);
                callbackContext.error(error);
                return false;
            }

            callbackContext.success("");
            return true;
        } catch (JSONException jsonEx) {
            String msg = "Amplitude json exception: " + jsonEx.getMessage();
            Log.d("Amplitude exception: ", msg);
            callbackContext.error(msg);
            return false;
        } catch (Exception ex) {
            String msg = "Amplitude exception: " + ex.getMessage();
            Log.d("Amplitude exception: ", msg);
            callbackContext.error(msg);
            return false;
        }
    }
}
