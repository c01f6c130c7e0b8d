/*
 * Contract for objects that produce a JSONObject; building may throw any exception.
 */
package com.obrinex.core.data;

import org.json.JSONObject;

public interface JSONBuilder {
    JSONObject build() throws Exception;
}
