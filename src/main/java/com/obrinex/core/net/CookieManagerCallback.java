/*
 * Callback that is notified when all cookies are cleared.
 */
package com.obrinex.core.net;

public interface CookieManagerCallback {

    public void onClearAll();
}
