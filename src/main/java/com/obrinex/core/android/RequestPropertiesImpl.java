package com.obrinex.core.android;

import android.content.Context;
import android.webkit.WebView;

import com.obrinex.core.net.RequestProperties;

/**
 * Stores the Request properties including User-Agent Http Header
 */
public class RequestPropertiesImpl extends RequestProperties {

    /**
     * Stays "" until initialize succeeds, so getUserAgent may return an empty string.
     */
    private static String userAgent = "";

    /**
     * Returns user agent identifying the application.
     *
     * @return Current user agent
     */
    @Override
    protected String getUserAgent() {
        return userAgent;
    }

    /**
     * Sets the User-Agent header for requests.
     *
     * @param userAgent User-Agent http header
     */
    private static void setUserAgent(String userAgent) {
        RequestPropertiesImpl.userAgent = userAgent;
    }

    /**
     * Initializes the RequestPropertiesImpl: retrieves and sets the User-Agent header.
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        // Any exception from creating the WebView or reading its settings is swallowed. The user
        // agent then keeps its previous value, which is "" on the first run.
        try {
            WebView webView = new WebView(context);
            setUserAgent(webView.getSettings().getUserAgentString());
        } catch (Exception ignore) {
        }
    }
}
