/*
 * Logs out through the profile web service. createRequest targets Logout with a JSON body holding
 * an empty customData and doLogout, and logout posts it and returns the response.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileService extends Service {

    @Override
    protected String getUrlPath() {
        return "Services/ProfileService.asmx/";
    }

    private InputStream getLogoutContent() throws JSONException {
        JSONObject contentJSON = new JSONObject();
        contentJSON.put("customData", "");
        // doLogout is sent as the string "true", not as a JSON boolean.
        contentJSON.put("doLogout", "true");
        return StreamUtils.toInputStream(contentJSON);
    }

    protected Request createRequest() throws Exception {
        URL url = createUrl("Logout");
        // Built without setDefaultHeaders, so only the JSON content type below is set, not the
        // UseUTC and ForceUseSession headers.
        Request result = new Request(url);
        result.setBody(getLogoutContent());
        result.setContentType("application/json");
        return result;
    }

    public Response logout() throws Exception {
        return createRequest().post();
    }
}
