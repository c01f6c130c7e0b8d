/*
 * Lazily creates one WebKitCookieHandler that every factory instance shares, using double-checked
 * locking on a volatile static field, and exposes that handler's store.
 */
package com.obrinex.core.net;

import java.net.CookieHandler;

public class WebKitCookieFactory implements CookieFactory {

    private static volatile WebKitCookieHandler webKitCookieHandler = null;

    @Override
    public CookieHandler getHandler() {

        // double check with synchronized block
        WebKitCookieHandler res = webKitCookieHandler;
        if (res == null) {
            synchronized (WebKitCookieFactory.class) {
                // The field is read again inside the lock, so two threads that both saw null
                // create only one handler.
                res = webKitCookieHandler;
                if (res == null)
                    webKitCookieHandler = res = new WebKitCookieHandler();
            }
        }

        return res;
    }

    @Override
    public CookieStore getStore() {
        return ((WebKitCookieHandler) getHandler()).getStore();
    }
}
