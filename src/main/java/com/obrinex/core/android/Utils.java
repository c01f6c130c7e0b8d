package com.obrinex.core.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obrinex.core.util.ExceptionUtils;

/**
 * Android helpers shared by the plugins, services and tasks.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * On API 26 and above the service is started in the foreground; it then calls startForeground
     * itself.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Writes the stack trace to the log under tag and returns the message for the error callback.
     */
    public static String writeErrorStackTrace(Exception exception, String tag) {
        Log.e(tag, ExceptionUtils.getStackTrace(exception));
        return exception.getMessage();
    }

    /**
     * Opens the store app on the package page, or the store web page when no store app is
     * installed.
     */
    public static void openPlayStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
