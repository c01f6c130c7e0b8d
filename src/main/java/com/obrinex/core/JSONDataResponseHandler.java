/*
 * Callback receiving either a JSON response on success or the exception on failure.
 */
package com.obrinex.core;

import org.json.JSONObject;

public interface JSONDataResponseHandler {

    void success(JSONObject response);

    void failure(Exception exception);

}
