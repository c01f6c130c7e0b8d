/*
 * Reads feature states from the feature service. The bulk call posts with no body and turns the
 * GetFeatureStatesResult Key/Value array into a map, while the single call posts the feature code
 * as JSON.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * "FeatureService" web service bean.<br/>
 */
public class FeatureService extends Service {

    @Override
    protected String getUrlPath() {
        return "rest/FeatureService/";
    }

    public Map<String, Integer> getFeatureStates() throws Exception {
        Request request = createDefaultRequest("GetFeatureStates");

        Response response = post(request);
        String jsonString = response.getBodyAsString();

        return DataContractSerializer.<String, Integer>deserializeMapMessage(jsonString, "GetFeatureStatesResult");
    }

    public int getFeatureState(String featureCode) throws Exception {
        Request request = createDefaultRequest("GetFeatureState");

        JSONObject content = new JSONObject();
        content.put("code", featureCode);

        InputStream inputStream = StreamUtils.toInputStream(content);
        request.setBody(inputStream);

        // optInt returns 0 when FeatureState is absent or not numeric, so a missing value reads as
        // state 0.
        return post(request).getBodyJSONObject().optInt("FeatureState");
    }
}
