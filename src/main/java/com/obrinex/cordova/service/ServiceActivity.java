/*
 * An Activity built by hand, outside the normal activity lifecycle, to host a Cordova web view.
 * The constructor attaches the given context and loads config.xml, keeping only the plugin entries
 * whose service is in backgroundPluginNames. loadUrl builds and initialises the web view on first
 * use, then loads the page. Window manager and package name come from the owning context, and
 * receiver registration does nothing, because the system never started this instance.
 */
package com.obrinex.cordova.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

public class ServiceActivity extends Activity {
    private CordovaWebView appView;
    private WindowManager serviceWindowManager;
    private CordovaInterfaceImpl cordovaInterface;
    private CordovaPreferences preferences;
    private ArrayList pluginEntries = new ArrayList<PluginEntry>();
    private Context context;
    /**
     * Only plugins named here are loaded; a service missing from this list is dropped even if
     * config.xml declares it.
     */
    private String[] backgroundPluginNames = {
        "File",
        "FileTransfer",
        "Device",
        "SQLitePlugin",
        "TSCopyDB",
        "TSFile",
        "TSFileTransfer",
        "TSSyncService",
        "Notification",
        "NetworkStatus",
        "Globalization",
        "Whitelist",
        "Geolocation",
        "TSAmplitude",
        "TSApplicationInfo",
        "TSCookie",
        "TSTaskScheduler",
        "TSFileLogger",
        "TSQueryExecutorPlugin",
        "TSDataServicePlugin",
        "TSDBEnginePlugin",
        "TSAuthEnginePlugin",
        "TSSynchronizationPlugin",
        "TSServicesPlugin"
    };

    public ServiceActivity(Context context, WindowManager windowManager) {
        // Attaching the context must come first, because loadConfig parses config.xml through this
        // activity as a Context.
        attachBaseContext(context);
        this.context = context;
        this.serviceWindowManager = windowManager;
        loadConfig();
        cordovaInterface = makeCordovaInterface();
    }

    private void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        ArrayList<PluginEntry> allPluginEntries = parser.getPluginEntries();

        ArrayList backgroundPlugins = new ArrayList<String>(Arrays.asList(backgroundPluginNames));

        for (PluginEntry entry : allPluginEntries) {
            if (backgroundPlugins.contains(entry.service)) {
                pluginEntries.add(entry);
            }
        }
    }

    private CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    private CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(context, preferences);
    }

    private CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImpl(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return ServiceActivity.this.onMessage(id, data);
            }
        };
    }

    public void loadUrl(String url) {
        if (appView == null) {
            // The web view is built lazily, so pluginEntries and preferences from the constructor
            // are ready by then.
            init();
        }

        appView.loadUrlIntoView(url, true);
    }

    public void init() {
        appView = makeWebView();
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
    }

    @Override
    public WindowManager getWindowManager() {
        return this.serviceWindowManager;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // No receiver is registered; the activity's intent, set by SyncService, is returned
        // instead.
        return getIntent();
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @Override
    public void onDestroy() {
        // Lets the web view and its plugins shut down; the service calls this directly because the
        // system never destroys this activity.
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    /**
     * Plugin messages arrive here through the interface from makeCordovaInterface; none are
     * handled, so null is returned.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }
}
