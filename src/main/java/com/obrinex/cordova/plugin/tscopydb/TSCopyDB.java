/*
 * Lets JavaScript find a predefined database file on mounted storage and copy it into the app's
 * database folder. Any action other than "checkPredefinedDatabaseExists" is treated as a copy
 * request, with the source path as the first argument.
 */
package com.obrinex.cordova.plugin.tscopydb;

import android.content.Context;

import com.obrinex.core.util.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TSCopyDB extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            final Context context = this.cordova.getActivity();
            TSDBFileOpenHelper dbHelper = new TSDBFileOpenHelper(context);

            if (action.equals("checkPredefinedDatabaseExists")) {
                // Sends the path that was found, or null when no file is found.
                callbackContext.success(dbHelper.getPredefinedDatabasePath());
            } else {
                dbHelper.createDataBase((String) args.get(0));
                callbackContext.success();
            }
        } catch (Exception ex) {
            // Failures are logged and reported by message, and execute returns false; this
            // includes copy errors wrapped in RuntimeException.
            Logger.getInstance().error(ex);
            String errorMessage = ex.getMessage();
            callbackContext.error(errorMessage);
            return false;
        }
        return true;
    }
}
