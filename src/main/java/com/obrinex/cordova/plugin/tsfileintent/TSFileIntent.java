package com.obrinex.cordova.plugin.tsfileintent;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.obrinex.cordova.plugin.tszip.TSZip;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSFileIntent extends CordovaPlugin {

    /**
     * Targets one exact activity instead of letting the system choose, and grants it read access
     * to the URI.
     */
    private void startCustomIntent(String packageName, String className, Uri intentUri) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.setData(intentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startIntent(intent);
    }

    private void startIntent(Intent intent) {
        cordova.getActivity().startActivity(intent);
    }

    private void openPresenter(String packageName, String className, String filePath) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        // Splits the path at its last slash, so /data/x/deck.zip gives directory /data/x and name
        // deck.zip; the page opened is index.html inside the returned path.
        String unzippedPath = TSZip.unpackZip(filePath.substring(0, filePath.lastIndexOf("/")), filePath.substring(filePath.lastIndexOf("/") + 1));
        // Another app is given the page through the FileProvider, as it may not read a file link.
        String defaultAppId = (String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID");
        // A set applicationId preference overrides the build's APPLICATION_ID, so the authority
        // must match the provider declared for that id.
        String appId = preferences.getString("applicationId", defaultAppId);
        File page = new File(unzippedPath, "index.html");
        startCustomIntent(packageName, className, FileProvider.getUriForFile(cordova.getActivity(), appId + ".provider", page));
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String path = args.getString(0);

                Uri uri;
                if (path.startsWith("file://")) {
                    String defaultAppId = (String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID");
                    String appId = preferences.getString("applicationId", defaultAppId);
                    String filePath = path.substring("file://".length());
                    File file = new File(filePath);
                    uri = FileProvider.getUriForFile(cordova.getActivity(), appId + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.parse(path);
                }
                int dotIndex = path.lastIndexOf(".");
                // A path with no dot gives an empty extension and a null MIME type; the extension
                // is lowercased before lookup so PDF and pdf resolve alike.
                String extension = dotIndex >= 0 ? MimeTypeMap.getFileExtensionFromUrl(path.substring(dotIndex)) : "";
                String mimeType = null;
                if (extension != null && !extension.isEmpty()) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                }

                intent.setDataAndType(uri, mimeType);
                startIntent(intent);
            } catch (Exception e){
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                callbackContext.error("Message: " + e.getMessage() + " StackTrace: " + sw.toString());
                return false;
            }

            callbackContext.success(action);
            return true;
        }

        if (action.equals("openExplicitly")){
            String intentUri = args.getString(0);
            String packageName = args.getString(1);
            String className = args.getString(2);
            openPresenter(packageName, className, intentUri);
            return true;
        }

        if (action.equals("setCloseCallback")){
            // Replaces any earlier registration and leaves the call unanswered, so the context
            // stays usable for later results.
            closeCallback = callbackContext;
            return true;
        }

        return false;
    }

    /**
     * Static so the broadcast receiver, which holds no plugin instance, can reach it.
     */
    private static CallbackContext closeCallback;
    public static void callCloseCallback(JSONObject result){
        if (closeCallback != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            // Keeping the callback lets the same JavaScript handler receive every later close
            // event.
            pluginResult.setKeepCallback(true);
            closeCallback.sendPluginResult(pluginResult);
        }
    }
}
