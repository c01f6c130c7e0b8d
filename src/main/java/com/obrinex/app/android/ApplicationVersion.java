/*
 * Reports the installed app's package name, version code and version name, and asynchronously
 * fetches the latest published version from Firebase Remote Config. The constructor looks up the
 * package info once, for the getters to read. getAppStoreVersion passes a JSON object with code
 * and name to the handler, or reports a failure when the fetch fails.
 */
package com.obrinex.app.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrinex.core.JSONDataResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationVersion {
    private String   appPackageName;
    private PackageInfo   packageInfo;
    private Context ctx;
    private String versionCodeParameterName = "android_latest_version_code";
    private String versionNameParameterName = "android_latest_version_name";

    public ApplicationVersion(Context context) {
        this.ctx = context;
        this.appPackageName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // Flags 0 requests only the basic package info, which already carries versionCode and
            // versionName.
            packageInfo = packageManager.getPackageInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public String getPackageName(){
        return appPackageName;
    }

    public int getVersionCode(){
        return packageInfo.versionCode;
    }

    public String getVersionName(){
        return packageInfo.versionName;
    }

    /**
     * The handler runs later, from the Remote Config completion callback, not before this method
     * returns. Parameters absent from the remote config read as Remote Config's static defaults (0
     * and empty string).
     */
    public void getAppStoreVersion(JSONDataResponseHandler handler) {
        FirebaseRemoteConfigUtils.getRemoteConfig( firebaseRemoteConfig ->{
            if(firebaseRemoteConfig != null) {
                long versionCodeFromFirebase = firebaseRemoteConfig.getLong(versionCodeParameterName);
                String versionNameFromFirebase = firebaseRemoteConfig.getString(versionNameParameterName);
                JSONObject appStoreAppVersion = new JSONObject();
                try {
                    appStoreAppVersion.put("code", versionCodeFromFirebase);
                    appStoreAppVersion.put("name", versionNameFromFirebase);

                    handler.success(appStoreAppVersion);
                } catch (JSONException e) {
                    handler.failure(e);
                }
            }
            else {
                // FirebaseRemoteConfigUtils passes null when the fetch task did not succeed.
                handler.failure(new Exception("FirebaseRemoteConfig fetch failed"));
            }
        });
    }
}
