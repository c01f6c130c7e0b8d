/*
 * Stores two fixed cookies for the server URL from the application settings through a new WebKit
 * cookie store wrapper each time it runs.
 */
package com.obrinex.cordova.common;

import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.net.WebKitCookieStore;

public class ExternalWebViewUtils {

    public static void setAuthCookies() {
        WebKitCookieStore cookieStore = new WebKitCookieStore();
        String serverUrl = ApplicationSettings.getInstance().getServerUrl();
        cookieStore.set(serverUrl, "UseUTC=true");
        cookieStore.set(serverUrl, "X-Terrasoft-Mobile=true");
    }
}
