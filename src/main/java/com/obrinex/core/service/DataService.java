package com.obrinex.core.service;

import com.obrinex.core.net.Request;
import com.obrinex.core.net.RequestHandler;
import com.obrinex.core.net.RequestManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.util.StreamUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "DataService" web service bean.<br/>
 * Data service provides operations to do data-based actions such as
 * select, update, insert, delete.<br/>
 */
public class DataService extends Service {

    /**
     * Enum class defining available data service methods.
     * <code>SELECT,INSERT,UPDATE,DELETE,BATCH,PROFILE,SYS_SETTINGS</code>
     */
    public enum Method {
        /**
         * Each value is the service method name passed to createDefaultRequest.
         */
        SELECT("SelectQuery"),
        INSERT("InsertQuery"),
        UPDATE("UpdateQuery"),
        DELETE("DeleteQuery"),
        BATCH("BatchQuery"),
        PROFILE("QueryProfile"),
        SYS_SETTINGS("QuerySysSettings");

        /**
         * Enum field containing  requests method name.
         */
        private final String value;

        Method(String value) {
            this.value = value;
        }
    }

    /*
    Method to create {@link Request} object for specified {@link Method}.
     */
    private Request getRequest(Method method, String content) {
        Request request = createDefaultRequest(method.value);
        request.setBody(StreamUtils.toInputStream(content));
        // Every request gets a handler bound to its method, so insert, update and delete replies
        // can be turned into typed exceptions.
        request.setResponseHandler(new DataServiceResponseHandler(method));

        return request;
    }

    /**
     * Method for creating JSON-object formatted string for querying system settings by the provided setting names.
     * The 'continueIfError' parameter is added to the query along with names of the required settings
     * (sysSettingsNameCollection field).
     *
     * This JSON format is sent in the POST request with the "QuerySysSettings" method.
     * It contains the following fields: {@code
     *
     * continueIfError : false,
     * sysSettingsNameCollection : []
     *
     * }
     *
     * @param names a list of system settings to query in String-array format.
     * @param continueIfError value of the 'continueIfError' query parameter.
     * @return String JSON-object formatted to be included in the POST request
     */
    private String getSysSettingsQueryContent(List<String> names, boolean continueIfError) {
        // For names ["A","B"] and false this yields
        // {"continueIfError":false,"sysSettingsNameCollection":["A","B"]}. The names list must not
        // be null.
        JSONObject requestJson = new JSONObject();

        JSONArray settingsNameCollection = new JSONArray();
        for (String name : names) {
            settingsNameCollection.put(name);
        }

        // The keys are non-null literals, so the checked JSONException is not expected, and the
        // object is returned either way.
        try {
            requestJson.put("continueIfError", continueIfError);
            requestJson.put("sysSettingsNameCollection", settingsNameCollection);
        } catch (JSONException e) {
            // error is ignored
        }

        return requestJson.toString();
    }

    @Override
    protected String getUrlPath() {
        return "DataService/json/SyncReply/";
    }

    /**
     * Create post request using parameters.<br/>
     *
     * @param method       Data service operation.
     * @param content      Json content in format specific for data service.
     * @param handler      Asynchronous request response handler.
     * @param dispatcherId Request tag which provides unique identifier for specific request invocation.
     */
    public void send(Method method, String content, RequestHandler handler, String dispatcherId) {
        // Failures while building or posting are reported through handler.onFailure and never
        // thrown to the caller.
        try {
            RequestManager.getInstance().post(getRequest(method, content), handler, dispatcherId);
        } catch (Exception exception) {
            handler.onFailure(exception);
        }
    }

    /**
     * Create post request using parameters.<br/>
     *
     * @param method       Data service operation
     * @param content      Json content in format specific for data service.
     * @param dispatcherId Request tag which provides unique identifier for specific request invocation.
     * @throws Exception if request failed.
     */
    public Response send(Method method, String content, String dispatcherId) throws Exception {
        return RequestManager.getInstance().post(getRequest(method, content), dispatcherId);
    }

    /**
     * Executes Post request of DataService with type {@link Method}<code>PROFILE</code>
     * and the property key with the value.
     *
     * @param key     Profile key.
     * @param handler Asynchronous request response handler.
     */
    public void queryProfile(String key, RequestHandler handler) {
        try {
            JSONObject keyContent = new JSONObject();
            keyContent.put("key", key);

            // No dispatcher id is passed for profile queries.
            send(Method.PROFILE, keyContent.toString(), handler, null);
        } catch (JSONException exception) {
            handler.onFailure(exception);
        }
    }

    /**
     * Executes Post request of DataService with type {@link Method}<code>PROFILE</code>.
     *
     * @param key Profile key.
     * @return {@link Response}
     * @throws Exception
     */
    public Response queryProfile(String key) throws Exception {
        JSONObject keyContent = new JSONObject();
        keyContent.put("key", key);

        return send(Method.PROFILE, keyContent.toString(), null);
    }

    /**
     * Request system setting by name.
     *
     * @param name A name of the system setting to query.
     * @return Null if setting with name does not exist.
     * @throws Exception if request failed.
     */
    public JSONObject querySysSetting(String name) throws Exception {
        // A single name is queried with continueIfError false. Null is returned when the reply has
        // no entry for that name.
        JSONObject values = querySysSettings(Arrays.asList(name), false);
        return values.has(name) ? values.getJSONObject(name) : null;
    }

    /**
     * Request multiple system settings by names.
     *
     * @param names           A list of names to query.
     * @param continueIfError value of the 'continueIfError' query parameter.
     * @return The "values" object of the response body.
     * @throws Exception if request failed.
     */
    public JSONObject querySysSettings(List<String> names, boolean continueIfError) throws Exception {
        String content = getSysSettingsQueryContent(names, continueIfError);
        JSONObject response = send(Method.SYS_SETTINGS, content, null).getBodyJSONObject();
        // getJSONObject throws JSONException when the reply has no "values" object.
        return response.getJSONObject("values");
    }
}
