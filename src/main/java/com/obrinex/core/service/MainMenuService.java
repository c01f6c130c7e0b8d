/*
 * Logs out through the main menu REST service. createRequest builds a default request for the
 * Logout path, with the base class headers and an empty JSON object as body, and logout posts it
 * and returns the response.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONObject;

public class MainMenuService extends Service {

    @Override
    protected String getUrlPath() {
        return "rest/MainMenuService/";
    }

    private InputStream getLogoutContent() {
        return StreamUtils.toInputStream(new JSONObject());
    }

    private Request createRequest() {
        Request result = createDefaultRequest("Logout");
        result.setBody(getLogoutContent());
        return result;
    }

    public Response logout() throws Exception {
        // Each call builds a fresh request, and exceptions from posting reach the caller.
        return createRequest().post();
    }
}
