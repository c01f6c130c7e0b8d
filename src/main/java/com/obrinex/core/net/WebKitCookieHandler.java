/*
 * Bridges java.net cookie handling to a CookieStore created along with the handler. put saves
 * cookies from response headers under the URI's string form, and get builds one Cookie request
 * header from everything the store returns for that URL.
 */
package com.obrinex.core.net;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebKitCookieHandler extends CookieHandler {

    private CookieStore store = new WebKitCookieStore();

    WebKitCookieHandler() {
    }

    private List<String> getCookieFromHeaders(Map<String, List<String>> headers) {
        // Attempts to read the collection of cookies. First look for
        // the specific Set-Cookie
        List<String> cookies = headers.get("Set-Cookie");

        // Set-Cookie2 is consulted only when no Set-Cookie entry exists, and both lookups use
        // these exact key strings.
        if (cookies == null) {
            // Fall back to the Set-Cookie2 cookies collection
            cookies = headers.get("Set-Cookie2");
        }

        return cookies;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> header) {
        if (uri != null && header != null) {
            String url = uri.toString();
            List<String> cookies = this.getCookieFromHeaders(header);
            // Responses with neither header leave the store untouched.
            if (cookies == null) {
                return;
            }
            store.set(url, cookies);
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> map) {
        // The incoming request header map is never read; the result holds at most the Cookie entry
        // and is empty when the store returns null.
        Map<String, List<String>> headers = new HashMap();

        String url = uri.toString();
        String cookie = this.store.getAll(url);
        if (cookie != null) {
            headers.put("Cookie", Arrays.asList(cookie));
        }

        return headers;
    }

    public CookieStore getStore() {
        return store;
    }
}
