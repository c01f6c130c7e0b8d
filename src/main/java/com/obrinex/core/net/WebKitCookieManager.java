/*
 * Contract for a URL-keyed cookie backend: store cookies, read one or all of them, and clear
 * everything asynchronously through a callback.
 */
package com.obrinex.core.net;

import java.util.List;

public interface WebKitCookieManager {

    void set(String url, String cookieString);

    void set(String url, List<String> cookies);

    String get(String url, String name);

    String getAll(String url);

    void clearAll(CookieManagerCallback callback, Object context);
}
