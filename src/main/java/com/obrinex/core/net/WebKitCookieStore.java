/*
 * CookieStore whose four operations each delegate to a WebKitCookieManager, fetched from
 * ApplicationContext once at construction.
 */
package com.obrinex.core.net;

import com.obrinex.core.ApplicationContext;

import java.util.List;

public class WebKitCookieStore extends CookieStore {

    private final WebKitCookieManager webKitCookieManager;

    public WebKitCookieStore() {
        // The cast throws ClassCastException if the object registered under this key does not
        // implement WebKitCookieManager.
        webKitCookieManager = (WebKitCookieManager) ApplicationContext.getInstance("WEB_KIT_COOKIE_MANAGER");
    }

    @Override
    public String get(String url, String name) {
        return this.webKitCookieManager.get(url, name);
    }

    @Override
    public String getAll(String url) {
        return this.webKitCookieManager.getAll(url);
    }

    @Override
    public void set(String url, String cookieString) {
        this.webKitCookieManager.set(url, cookieString);
    }

    @Override
    public void set(String url, List<String> cookies) {
        this.webKitCookieManager.set(url, cookies);
    }
}
