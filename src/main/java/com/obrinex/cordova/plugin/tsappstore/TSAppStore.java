/*
 * Opens the app's Play Store page and checks whether the store offers a newer build. Both actions
 * run on the Cordova thread pool. openAppStore sends no callback result, while checkForUpdate
 * answers later with a boolean or an error message. Unknown actions get a localized error string,
 * and execute returns true in every case.
 */
package com.obrinex.cordova.plugin.tsappstore;

import android.app.Activity;

import com.bpmonline.mobile70.R;
import com.obrinex.app.android.ApplicationVersion;
import com.obrinex.core.JSONDataResponseHandler;
import com.obrinex.core.android.Utils;
import com.obrinex.core.util.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSAppStore extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		final Activity activity = this.cordova.getActivity();

		switch (action) {
			case "openAppStore":
				this.cordova.getThreadPool().execute(() -> Utils.openPlayStorePage(activity,
						new ApplicationVersion(activity).getPackageName()));
				break;
			case "checkForUpdate":
				// Each check answers its own call, even when an earlier one is still running.
				this.cordova.getThreadPool().execute(() -> checkForUpdate(callbackContext));
				break;
			default:
				String error = activity.getString(R.string.invalid_method_name);
				callbackContext.error(error);
		}
		return true;
	}

	/**
	 * Compares the store's numeric "code" with the installed version code; only a strictly greater
	 * store code gives true. For example, store 42 against installed 41 gives true, and 41 against
	 * 41 gives false.
	 */
	private void checkForUpdate(CallbackContext callback) {
		final Activity activity = this.cordova.getActivity();
		final ApplicationVersion appVersion = new ApplicationVersion(activity);

		appVersion.getAppStoreVersion(new JSONDataResponseHandler() {
			@Override
			public void success(JSONObject object) {
				// Defaults to false, so the catch branch can send it unchanged.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, false);
				try {
					int highestVersion = appVersion.getVersionCode();
					if (object.getLong("code") > highestVersion) {
						pluginResult = new PluginResult(PluginResult.Status.OK, true);
					}
					callback.sendPluginResult(pluginResult);
				} catch (JSONException ex) {
					Logger.getInstance().error(ex);
					// The version check is not critical: report "no update" on a parse error.
					callback.sendPluginResult(pluginResult);
				}
			}

			@Override
			public void failure(Exception exception) {
				String errorMessage = Utils.writeErrorStackTrace(
						exception, "ApplicationInfo[checkAppStoreVersion]");
				// The error text is the string returned by writeErrorStackTrace for this
				// exception.
				callback.error(errorMessage);
			}
		});
	}
}
