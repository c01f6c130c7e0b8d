/*
 * Resolves a content or file URI passed from JavaScript to a filesystem path through the camera
 * plugin's FileHelper, and returns that path as the success result.
 */
package com.obrinex.cordova.plugin.tsfile;

import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class TSFile extends CordovaPlugin {
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getLocalPath")) {
            Uri uri = Uri.parse(args.getString(0));
            String filePath = FileHelper.getRealPathFromURI_API11_And_Above(this.cordova.getActivity().getApplicationContext(), uri);
            // A URI that cannot be resolved gives a null path, which falls through to return false
            // without answering the callback.
            if (filePath != null) {
                callbackContext.success(filePath);
                return true;
            }
        }
        return false;
    }
}
