/*
 * Logs a user in by posting a JSON body with UserName and UserPassword to the service path plus
 * Login, through RequestManager.postLogin. The request is built directly instead of through the
 * default request helper. It carries AuthServiceResponseHandler, which turns response codes into
 * license or authentication exceptions, and an explicit application/json content type.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.RequestManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "AuthService" web service bean.
 */
public class AuthService extends Service {

    private InputStream getLoginContent(String identifier, String password) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UserName", identifier);
        json.put("UserPassword", password);

        return StreamUtils.toInputStream(json);
    }

    private Request createRequest(String identifier, String password) throws Exception {
        InputStream content = getLoginContent(identifier, password);
        URL url = new URL(getServicePath() + "Login");

        Request request = new Request(url);
        request.setBody(content);
        request.setResponseHandler(new AuthServiceResponseHandler());
        request.setContentType("application/json");

        return request;
    }

    /**
     * Performs login into system with specified login data.
     *
     * @param identifier the login data.
     * @param password the login data.
     * @return authentication response.
     * @throws Exception any kind of authentication exceptions.
     */
    public Response login(String identifier, String password) throws Exception {
        Request request = createRequest(identifier, password);
        // postLogin is used here instead of the plain post that the other services call.
        return RequestManager.getInstance().postLogin(request);
    }

    @Override
    protected boolean containsWorkspaceNumber() {
        // Returns false for the workspace-number flag that the base Service declares.
        return false;
    }

    @Override
    protected String getUrlPath() {
        return "ServiceModel/AuthService.svc/";
    }
}
