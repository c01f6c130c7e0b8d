/*
 * Exposes the app's cookie store to JavaScript: reading one named cookie for a URL, reading the
 * CSRF value for a URL, and clearing all cookies. Each action catches its own failures and reports
 * the exception message. Only unknown actions make execute return false.
 */
package com.obrinex.cordova.plugin.tscookie;

import android.util.Log;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.android.WebKitCookieManagerImpl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TSCookie extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("get")) {
            // Arguments are read outside the try, so a missing one throws JSONException out of
            // execute instead of reaching the error callback.
            String url = args.getString(0);
            String name = args.getString(1);
            try {
                String result = ApplicationContext.getCookieFactory().getStore().get(url, name);
                callbackContext.success(result);
            } catch (Exception ex) {
                Log.e("TSCookie", "Exception: " + ex.getMessage());
                callbackContext.error(ex.getMessage());
            }
        } else if (action.equals("getCSRF")) {
            String url = args.getString(0);
            try {
                String result = ApplicationContext.getCookieFactory().getStore().getCSRF(url);
                callbackContext.success(result);
            } catch (Exception ex) {
                Log.e("TSCookie", "Exception: " + ex.getMessage());
                callbackContext.error(ex.getMessage());
            }
        } else if (action.equals("clearAll")) {
            try {
                WebKitCookieManagerImpl cookieImpl = new WebKitCookieManagerImpl();
                // success is handed to clearAll as a callback rather than called here, so the
                // reply comes only when clearAll invokes it.
                cookieImpl.clearAll(callbackContext::success, cordova.getActivity().getApplicationContext());
            } catch (Exception ex) {
                Log.e("TSCookie", "Exception: " + ex.getMessage());
                callbackContext.error(ex.getMessage());
            }
        } else {
            callbackContext.error("Invalid action");
            return false;
        }
        return true;
    }
}
