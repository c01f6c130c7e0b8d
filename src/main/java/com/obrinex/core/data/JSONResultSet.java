/*
 * Result set whose value is the JSON object given at construction.
 */
package com.obrinex.core.data;

import org.json.JSONObject;

public class JSONResultSet extends ResultSet<JSONObject> {

    public JSONResultSet(JSONObject rawData) {
        setValue(rawData);
    }
}
