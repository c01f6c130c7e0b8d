/*
 * Answers application-info queries from JavaScript: whether the app is active, the version name,
 * telephony support, application properties, and whether a server address hosts the expected
 * mobile service. Most actions reply at once on the calling thread. validateUrl runs on the
 * Cordova thread pool because it makes a network request, and it replies later through the same
 * callback. execute returns true for every action, including unknown ones, which get a localized
 * error string through the callback.
 */
package com.obrinex.cordova.plugin.tsapplicationinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bpmonline.mobile70.R;
import com.obrinex.app.ApplicationProperties;
import com.obrinex.app.android.ApplicationVersion;
import com.obrinex.cordova.MainActivity;
import com.obrinex.core.android.Utils;
import com.obrinex.core.net.Request;
import com.obrinex.core.net.RequestManager;
import com.obrinex.core.net.Response;

import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSApplicationInfo extends CordovaPlugin {

    /**
     * Reports telephony support by asking whether any activity can handle a call intent with an
     * empty "tel:" URI. It is true when at least one default-matching activity is found.
     */
    private boolean hasTelephonyFeature() {
        final PackageManager packageManager = cordova.getActivity().getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = this.cordova.getActivity();

        switch (action) {
            case "getIsActive":
                // Sends 1 for active and 0 otherwise; the cast throws ClassCastException if the
                // host activity is not a MainActivity.
                callbackContext.success(((MainActivity) activity).getAppIsActive() ? 1 : 0);
                break;
            case "getVersion":
                callbackContext.success(new ApplicationVersion(activity).getVersionName());
                break;
            case "getSystemFeatures":
                JSONObject features = new JSONObject();
                boolean hasTelephonyFeature = hasTelephonyFeature();
                features.put("telephony", hasTelephonyFeature);
                callbackContext.success(features);
                break;
            case "getApplicationProperties":
                callbackContext.success(ApplicationProperties.getInstance().getAllAsJSON());
                break;
            case "validateUrl":
                /* args.getString(0) - url;
                 * args.getString(1) - connection timeout.
                 */
                this.cordova.getThreadPool().execute(() -> {
                    try {
                        // A missing argument or a timeout that is not an integer throws here and
                        // is reported through the catch below with its message.
                        validateUrl(args.getString(0), Integer.parseInt(args.getString(1)), callbackContext);
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                });
                break;
            default:
                String error = activity.getString(R.string.invalid_method_name);
                callbackContext.error(error);
        }

        return true;
    }

    /**
     * Accepts url only when a GET of the service path returns status 200 with an empty body, and
     * the request's URL after the call still equals the address that was built.
     */
    private void validateUrl(String url, int connectTimeout, CallbackContext callbackContext) {
        try {
            String mobileCodeServiceUrl = url + "0/Mobile/Services/MobileCodeService.ashx";

            URL fullUrl = new URL(mobileCodeServiceUrl);
            Request request = new Request(fullUrl);
            request.setConnectionTimeout(connectTimeout);
            Response response = RequestManager.getInstance().get(request);

            // Read after the get call, so it can be compared with the address that was requested;
            // any difference rejects the url.
            String redirectedUrl = request.getUrl().toString();

            if (response.getStatusCode() == 200 &&
                    StringUtils.isEmpty(response.getBodyAsString()) && mobileCodeServiceUrl.equals(redirectedUrl)) {
                callbackContext.success(url);
            } else {
                // Rejection and exceptions are both reported as the number 0, not as a message.
                callbackContext.error(0);
            }

        } catch (Exception exception) {
            Utils.writeErrorStackTrace(exception, "ApplicationInfo");
            callbackContext.error(0);
        }
    }
}
