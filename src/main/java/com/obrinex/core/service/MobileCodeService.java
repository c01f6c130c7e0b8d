/*
 * Queries the mobile code handler by function name. get appends '?functionName=<name>' to the
 * handler path, sends a default request and returns the JSON body. getSystemInfo reads the
 * ProductInfo object from that body.
 */
package com.obrinex.core.service;

import org.json.JSONObject;

public class MobileCodeService extends Service {


    @Override
    protected String getUrlPath() {
        return "Mobile/Services/MobileCodeService.ashx";
    }

    public JSONObject getSystemInfo() throws Exception {
        JSONObject data = get("getSystemInfo");
        // getJSONObject throws a JSONException when ProductInfo is missing or is not an object.
        return data.getJSONObject("ProductInfo");
    }

    private JSONObject get(String functionName) throws Exception {
        return get(createDefaultRequest("?functionName=" + functionName)).getBodyJSONObject();
    }
}
