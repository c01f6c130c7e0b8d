/*
 * Base for the HTTP service clients. Each subclass supplies its path through getUrlPath. The base
 * joins that path to either the workspace URL or the plain server URL from ApplicationSettings,
 * then builds URLs and requests with default headers. All requests are sent through the
 * RequestManager singleton. Subclasses change the URL base, headers and content type by overriding
 * the hook methods.
 */
package com.obrinex.core.service;

import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.net.Request;
import com.obrinex.core.net.RequestManager;
import com.obrinex.core.net.Response;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class Service {

    protected abstract String getUrlPath();

    protected String getServicePath() {
        ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
        // With the default hook the workspace URL is used. A subclass returning false from
        // containsWorkspaceNumber gets the plain server URL instead.
        return (containsWorkspaceNumber() ? applicationSettings.getServerWorkspaceUrl()
                : applicationSettings.getServerUrl()) + getUrlPath();
    }

    protected Request createDefaultRequest(String path) {
        URL url = createUrl(path);
        Request result = new Request(url);
        setDefaultHeaders(result);
        return result;
    }

    protected URL createUrl(String path) {
        // No separator is inserted. 'rest/MainMenuService/' plus 'Logout' gives
        // '.../rest/MainMenuService/Logout', and a handler path plus '?functionName=x' gives a
        // query string.
        String urlString = getServicePath() + path;
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // The checked MalformedURLException becomes an unchecked IllegalStateException naming
            // the URL, so callers need no catch.
            throw new IllegalStateException("Invalid url " + urlString);
        }
    }

    protected boolean useUtcHeader() {
        return true;
    }

    protected boolean containsWorkspaceNumber() {
        return true;
    }

    protected boolean forceUseSession() {
        return true;
    }

    protected String getDefaultContentType() {
        return "application/json";
    }

    /**
     * Each header is added only when its hook returns true, and both hooks default to true here.
     */
    protected void setDefaultHeaders(Request request) {
        request.setContentType(getDefaultContentType());

        if (useUtcHeader()) {
            request.setHeader("UseUTC", "true");
        }
        if (forceUseSession()) {
            request.setHeader("ForceUseSession", "true");
        }
    }

    /**
     * post and get are final, so every subclass request goes through the RequestManager singleton.
     */
    protected final Response post(Request request) throws Exception {
        return RequestManager.getInstance().post(request);
    }

    protected final Response get(Request request) throws Exception {
        return RequestManager.getInstance().get(request);
    }
}
