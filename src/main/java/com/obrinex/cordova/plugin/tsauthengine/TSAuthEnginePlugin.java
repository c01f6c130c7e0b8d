/*
 * Runs login or logout through a new AuthEngine on the Cordova thread pool. It reports success
 * with no payload, or an error built from the exception by ExceptionJSONConverter. Unrecognized
 * actions are rejected at once and make execute return false.
 */
package com.obrinex.cordova.plugin.tsauthengine;

import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.auth.AuthEngine;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TSAuthEnginePlugin extends CordovaPlugin {

    /**
     * Creates a fresh engine for each call, so no engine state carries over between actions.
     */
    private AuthEngine getAuthEngine() {
        return new AuthEngine();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (!"login".equals(action) && !"logout".equals(action)) {
            callbackContext.error("Invalid action");
            return false;
        }

        this.cordova.getThreadPool().execute(() -> {
            try {
                if ("login".equals(action)) {
                    getAuthEngine().login(null);
                } else {
                    getAuthEngine().logout();
                }
                callbackContext.success();
            } catch (Exception exception) {
                callbackContext.error(ExceptionJSONConverter.convert(exception));
            }
        });

        return true;
    }
}
