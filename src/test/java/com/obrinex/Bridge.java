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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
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
        if (!execute(service, action, args, results)) {
            return new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        return next();
    }

    /** Calls an action that answers later or never, without waiting; its answers collect in the list. */
    public List<PluginResult> send(String service, String action, Object... args) throws Exception {
        List<PluginResult> answers = Collections.synchronizedList(new ArrayList<PluginResult>());
        execute(service, action, args, answers);
        idle();
        return answers;
    }

    /**
     * Makes the calls, each an action and its arguments, one after another on a thread of their own,
     * as the web front end's thread does, and waits for them; the main looper has not yet run what
     * they queued. Their answers are dropped.
     */
    public boolean callOnWebThread(String service, Object[]... calls) throws Exception {
        FutureTask<Boolean> web = new FutureTask<>(() -> {
            boolean handled = true;
            for (Object[] call : calls) {
                handled &= execute(service, (String) call[0], Arrays.copyOfRange(call, 1, call.length), new ArrayList<>());
            }
            return handled;
        });
        new Thread(web).start();
        return web.get();
    }

    private boolean execute(String service, String action, Object[] args, final Collection<PluginResult> answers) throws Exception {
        CallbackContext context = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                answers.add(pluginResult);
            }
        };
        return plugin(service).execute(action, new JSONArray(Arrays.asList(args)).toString(), context);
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

    /** Waits for the first answer of a call made with send, running the main looper meanwhile. */
    public static PluginResult first(List<PluginResult> answers) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; answers.isEmpty(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer");
            }
            idle();
        }
        return answers.get(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
