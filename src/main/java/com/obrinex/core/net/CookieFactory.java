/*
 * Supplies the cookie store that requests read and the platform cookie handler.
 */
package com.obrinex.core.net;

import java.net.CookieHandler;

public interface CookieFactory {

    public CookieStore getStore();
    public CookieHandler getHandler();
}
