/*
 * Calls the mobile data handler by function name. Each call is a GET to '?functionName=<name>'
 * with the base class default headers. The response body is read as a date, a JSON object or a
 * JSON array depending on the method.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.DateTimeUtils;

import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileDataService extends Service {

    @Override
    protected String getUrlPath() {
        return "Mobile/Services/MobileDataService.ashx";
    }

    public Date getCurrentTimeInUTC() throws Exception {
        String dateString = get(getRequest("getCurrentTimeInUTC")).getBodyAsString();
        // Bring the server date into ISO 8601 form with milliseconds and UTC marker
        dateString = dateString.replaceAll("([\\d-]{10}).?([\\d:]{8})Z?$", "$1T$2.000Z");
        // By now a body of the form yyyy-MM-dd HH:mm:ss, with any one separator and an optional
        // trailing Z, reads yyyy-MM-ddTHH:mm:ss.000Z. A body that does not match the pattern is
        // passed on unchanged.
        return DateTimeUtils.fromISOString(dateString);
    }

    public JSONObject getUserInfo() throws Exception {
        return getFunctionResponse("getUserInfo").getBodyJSONObject();
    }

    public JSONArray getWorkplaces() throws Exception {
        String bodyString = getFunctionResponse("getWorkplaces").getBodyAsString();
        // An empty body yields an empty array instead of being handed to the JSONArray parser.
        return !bodyString.isEmpty() ? new JSONArray(bodyString) : new JSONArray();
    }

    public JSONObject checkLicense() throws Exception {
        return getFunctionResponse("checkLicense").getBodyJSONObject();
    }

    /**
     * Every function call in this class goes through this one request shape, so all share the
     * default headers.
     */
    private Request getRequest(String functionName) throws MalformedURLException {
        return createDefaultRequest("?functionName=" + functionName);
    }

    private Response getFunctionResponse(String functionName) throws Exception {
        return get(getRequest(functionName));
    }
}
