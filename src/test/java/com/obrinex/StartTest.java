/*
 * Checks the app's cold start under Robolectric. Building a Bridge launches the activity and its
 * bootstrap; the test then reads the last URL the WebView loaded and asks the bridge for every
 * plug-in listed in Cordova's config. Last, it pins the start page, the plug-in count and the
 * kinds of configuration and dependency objects the bootstrap put into ApplicationContext.
 */
package com.obrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obrinex.app.android.ApplicationConfigurationImpl;
import com.obrinex.cordova.common.CordovaAppPackageDependencies;
import com.obrinex.core.ApplicationContext;

import org.apache.cordova.Config;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J1: Android starts MainActivity; the bootstrap runs, Cordova loads the start page and creates every plug-in by name. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithStartPageAndServices() {
        Bridge bridge = new Bridge();
        // The WebView shadow records the last URL Cordova loaded, which is taken as the start
        // page.
        String startPage = shadowOf((WebView) bridge.webView.getView()).getLastLoadedUrl();
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : Config.getPluginEntries()) {
            // The service name is the failure message, so a plug-in the bridge cannot give back is
            // named in the failed assertion.
            assertNotNull(entry.service, bridge.plugin(entry.service));
            services.add(entry.service);
        }
        System.out.println("Started " + bridge.activity.getClass().getName() + "\nstart page: " + startPage + "\nservices: " + services);
        assertEquals("file:///android_asset/www/index.html", startPage);
        assertTrue(services.contains("TSSynchronizationPlugin"));
        // Each config entry is added once, so this count is the number of configured plug-ins;
        // changing the plug-in list means changing this number.
        assertEquals(25, services.size());
        assertTrue(ApplicationContext.getApplicationConfiguration() instanceof ApplicationConfigurationImpl);
        assertTrue(ApplicationContext.getPackageDependencies() instanceof CordovaAppPackageDependencies);
    }
}
