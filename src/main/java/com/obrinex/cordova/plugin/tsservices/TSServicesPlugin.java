/*
 * Routes three service calls from JavaScript to background work. execute maps the method name to a
 * private handler and runs that handler on the Cordova thread pool. Each handler creates a fresh
 * service, calls it, and sends an OK PluginResult with the value or an error converted by
 * ExceptionJSONConverter. execute returns true once work is queued and false for unknown names.
 */
package com.obrinex.cordova.plugin.tsservices;

import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.service.ApprovalService;
import com.obrinex.core.service.FeatureService;
import com.obrinex.core.service.MainMenuService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TSServicesPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String methodName, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (methodName) {
            case "MainMenuService_logout":
                cordova.getThreadPool().execute(() -> logout(callbackContext));
                break;
            case "FeatureService_getFeatureState":
                // The feature code is read before the work is queued, so a missing argument throws
                // JSONException out of execute instead of reaching the callback.
                final String featureCode = args.getString(0);
                cordova.getThreadPool().execute(() -> getFeatureState(featureCode, callbackContext));
                break;
            case "ApprovalService_approve":
            case "ApprovalService_reject":
                // Approve and reject share one handler, which checks the name again to choose the
                // service call.
                cordova.getThreadPool().execute(() -> doVisaAction(methodName, args, callbackContext));
                break;
            default:
                return false;
        }
        return true;
    }

    private void logout(CallbackContext callbackContext) {
        try {
            MainMenuService service = new MainMenuService();
            service.logout();
            // Logout success carries no payload.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void getFeatureState(String featureCode, CallbackContext callbackContext) {
        try {
            FeatureService service = new FeatureService();
            int featureState = service.getFeatureState(featureCode);
            // The feature state is returned as an integer payload.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, featureState));
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void doVisaAction(String methodName, JSONArray args, CallbackContext callbackContext) {
        try {
            // Both arguments are read on the worker thread, so a missing one is reported through
            // the callback.
            String schemaName = args.getString(0);
            String visaSysId = args.getString(1);
            boolean result = false;
            ApprovalService service = new ApprovalService();
            if (methodName.equals("ApprovalService_reject")) {
                // The note is null when index 2 is JSON null or past the end of the array;
                // otherwise its string value is used.
                String note = args.isNull(2) ? null : args.optString(2, null);
                result = service.reject(schemaName, visaSysId, note);
            } else if (methodName.equals("ApprovalService_approve")) {
                result = service.approve(schemaName, visaSysId);
            } else {
                // Not reachable through execute, which routes only the two names above; it would
                // be reported through the callback like any other failure.
                throw new NoSuchMethodException(methodName);
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

}
