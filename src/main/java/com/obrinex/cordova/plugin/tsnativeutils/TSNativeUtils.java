/*
 * Cordova plugin that answers a few named JavaScript actions with device or app state, or by
 * clearing cached app data. execute switches on the action string and runs synchronously on the
 * calling thread. Each known branch replies once through the callback and returns true. An unknown
 * action gets a localized error message and returns false. Any exception thrown inside is turned
 * into an error carrying the stack trace, and false is returned.
 */
package com.obrinex.cordova.plugin.tsnativeutils;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;

import com.bpmonline.mobile70.R;
import com.obrinex.app.ApplicationData;
import com.obrinex.app.CertificateRepository;
import com.obrinex.core.android.Utils;
import com.obrinex.core.data.Features;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSNativeUtils extends CordovaPlugin {
    @Override
    public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) {
        try {
            Activity activity = cordova.getActivity();
            switch (action){
                case "hasNetworkConnection":
                    // Connectivity is reported as the integer 1 or 0, not as a boolean.
                    callbackContext.success(Utils.hasNetworkConnection(activity.getApplicationContext()) ? 1 : 0);
                    return true;
                case "getDisplayCutout":
                    // The object stays empty on Android versions before P or when the window has
                    // no cutout, so the caller receives {} instead of an error.
                    JSONObject cutout = new JSONObject();
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                        DisplayCutout displayCutout=cordova.getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                        if(displayCutout!=null){
                            try {
                                // hasCutout is true only when the top inset is above 10; for
                                // example, 24 gives true and 0 gives false.
                                cutout.put("top", displayCutout.getSafeInsetTop())
                                        .put("right", displayCutout.getSafeInsetRight())
                                        .put("bottom", displayCutout.getSafeInsetBottom())
                                        .put("left", displayCutout.getSafeInsetLeft())
                                        .put("hasCutout", displayCutout.getSafeInsetTop()>10);
                            } catch (JSONException ex) {
                            }
                        }
                    }
                    callbackContext.success(cutout);
                    return true;
                case "getCertificatePaths":
                    // A missing or non-string first argument throws JSONException, which the outer
                    // catch reports as an error.
                    String path = args.getString(0);
                    CertificateRepository certificateRepository = new CertificateRepository(path);
                    String[] paths = certificateRepository.getFileList();
                    // A null file list becomes an empty array, so the caller gets an array in both
                    // cases.
                    callbackContext.success(paths == null ? new JSONArray() : new JSONArray(Arrays.asList(paths)));
                    return true;
                case "clearFeaturesCache":
                    Features.clearCache();
                    callbackContext.success();
                    return true;
                case "clearApplicationData":
                    ApplicationData.clear();
                    callbackContext.success();
                    return true;
                default:
                    callbackContext.error(activity.getString(R.string.invalid_method_name));
                    return false;
            }
        } catch (Exception e) {
            // Covers failures from every branch, including argument parsing, and falls through to
            // return false.
            callbackContext.error(Utils.writeErrorStackTrace(e, "NativeUtils"));
        }
        return false;
    }
}
