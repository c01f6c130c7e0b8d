package com.obrinex.core.android;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obrinex.core.net.CookieManagerCallback;
import com.obrinex.core.net.WebKitCookieManager;

import java.util.List;

/**
 * Wraps the process-wide WebView CookieManager, so cookies set or cleared here are shared with the
 * app's WebViews.
 */
public class WebKitCookieManagerImpl implements WebKitCookieManager {

    private CookieManager manager;

    /**
     * WebView cookie manager constructor.
     */
    public WebKitCookieManagerImpl() {
        manager = CookieManager.getInstance();
    }

    /**
     * Gets value of the provided cookie name for the provided URL.
     *
     * @param url        URL to search for cookie
     * @param cookieName cookie name to search
     * @return cookie value
     */
    @Override
    public String get(String url, String cookieName) {
        String result;
        String cookies = this.getAll(url);
        // getAll returns whatever CookieManager.getCookie gives. When that is null, the result is
        // "".
        if (cookies != null) {
            String[] cookiesArr = cookies.split("; ");
            result = "";
            for (String cookie : cookiesArr) {
                // Cookies are "name=value" pairs separated by "; ". Splitting with limit 2 keeps
                // any '=' inside the value, so "t=a=b" yields "a=b". If no cookie matches, "" is
                // returned.
                if (cookie.startsWith(cookieName + "=")) {
                    result = cookie.split("=", 2)[1].trim();
                    break;
                }
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * Sets cookie to WebKit cookie storage for specified URL.
     *
     * @param url    URL to set cookie for
     * @param cookie cookie to set
     */
    @Override
    public void set(String url, String cookie) {
        this.manager.setCookie(url, cookie);
    }

    /**
     * Sets list of cookies to WebKit cookie storage for specified URL.
     *
     * @param url     URL to set cookies for
     * @param cookies List of cookies to set
     */
    @Override
    public void set(String url, List<String> cookies) {
        for (String cookie : cookies) {
            this.set(url, cookie);
        }
    }

    /**
     * Gets all cookies for specified URL.
     *
     * @param url URL, to get all cookies for
     * @return string with list of cookies
     */
    @Override
    public String getAll(String url) {
        return this.manager.getCookie(url);
    }

    /**
     * Clears all existing cookies.
     */
    @Override
    public void clearAll(CookieManagerCallback callback, Object context) {
        // On API 21 and later, removal is asynchronous and the callback fires from its completion.
        // flush then persists the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (callback != null) {
                manager.removeAllCookies(value -> callback.onClearAll());
            } else {
                manager.removeAllCookies(null);
            }
            manager.flush();
        } else {
            // Older versions need a Context for CookieSyncManager. With a null context nothing is
            // cleared and the callback is never called.
            if (context == null) {
                return;
            }
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance((Context) context);
            cookieSyncMngr.startSync();
            manager.removeAllCookie();
            manager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
            if (callback != null) {
                callback.onClearAll();
            }
        }
    }
}
