package com.obrinex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.cordova.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts MainActivity as Android does and calls its plug-ins the way the web front
 * end does, by service name through Cordova's PluginManager, waiting for the answers.
 */
public final class Bridge {
    public final MainActivity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public Bridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            webView = (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pluginManager = webView.getPluginManager();
        idle();
    }

    public CordovaPlugin plugin(String service) {
        return pluginManager.getPlugin(service);
    }

    /** Calls action with the JSON arguments and returns the first answer. */
    public PluginResult call(String service, String action, Object... args) throws Exception {
        JSONArray rawArgs = new JSONArray();
        for (Object arg : args) {
            rawArgs.put(arg);
        }
        CallbackContext context = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
        if (!plugin(service).execute(action, rawArgs.toString(), context)) {
            return new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        return next();
    }

    /** Waits for the next answer, running the main looper meanwhile. */
    public PluginResult next() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            PluginResult result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                idle();
                return result;
            }
        }
        throw new AssertionError("no answer");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
