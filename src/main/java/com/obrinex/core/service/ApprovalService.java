package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.util.StreamUtils;

import java.io.InputStream;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "ApprovalService" web service bean.<br/>
 * Provides approve and reject operations for approval stages.
 */
public class ApprovalService extends Service {

    /**
     * Approve approval stage for itemId.<br/>
     * @param schemaName Entity schema name.
     * @param itemId Entity id.
     * @return <code>true</code> - in case of success <code>false</code> - otherwise.
     * @throws Exception
     */
    public boolean approve(String schemaName, String itemId) throws Exception {
        // A null comment leaves additionalColumnValues out of the request body.
        InputStream content = getApprovalContent(schemaName, itemId, null);
        Request request = getRequest("Approve", content);
        JSONObject body = post(request).getBodyJSONObject();

        // getBoolean throws JSONException when ApproveResult is missing or is not a boolean.
        return body.getBoolean("ApproveResult");
    }

    /**
     * Reject approval stage for itemId.<br/>
     * @param schemaName Entity schema name.
     * @param itemId Entity id.
     * @param comment Rejection comment.
     * @return <code>true</code> - in case of success <code>false</code> - otherwise.
     * @throws Exception
     */
    public boolean reject(String schemaName, String itemId, String comment) throws Exception {
        InputStream content = getApprovalContent(schemaName, itemId, comment);
        Request request = getRequest("Reject", content);
        JSONObject body = post(request).getBodyJSONObject();

        // getBoolean throws JSONException when RejectResult is missing or is not a boolean.
        return body.getBoolean("RejectResult");
    }

    /**
     * Create Request object with specified MethodName and application/json content.<br/>
     * @param methodName Service MethodName.
     * @param content Application/json content.
     * @return {@link Request}
     * @throws MalformedURLException
     */
    private Request getRequest(String methodName, InputStream content) throws MalformedURLException {
        // The JSON stream becomes the body of the default request for the given method.
        Request request = createDefaultRequest(methodName);
        request.setBody(content);
        return request;
    }

    /**
     * Create json content by specific schema name, entity id and comment.
     * @param schemaName Specific schema name.
     * @param itemId Specific entity id.
     * @param comment Comment for approval.
     * @return {@link InputStream} json content.
     * @throws JSONException
     */
    private InputStream getApprovalContent(String schemaName, String itemId, String comment) throws JSONException {
        // Builds
        // {"request":{"schemaName":..,"id":..,"additionalColumnValues":[{"Key":"Comment","Value":..}]}},
        // where the array is present only when a comment is given.
        JSONObject requestJson = new JSONObject();
        requestJson.put("schemaName", schemaName);
        requestJson.put("id", itemId);

        // Only null skips the array; an empty comment is still sent as a Comment entry.
        if (comment != null) {
            JSONArray parameterArray = new JSONArray();
            JSONObject parameter = new JSONObject();
            parameter.put("Key", "Comment");
            parameter.put("Value", comment);
            parameterArray.put(parameter);

            requestJson.put("additionalColumnValues", parameterArray);
        }

        JSONObject json = new JSONObject();
        json.put("request", requestJson);

        return StreamUtils.toInputStream(json);
    }

    @Override
    protected String getUrlPath() {
        return "rest/ApprovalService/";
    }
}
