/*
 * Turns a JSON service operation result into a map. It reads the array stored under the message
 * parameter name given at construction and collects each element's Key and Value. For example,
 * {"R":[{"Key":"a","Value":1}]} with parameter "R" gives {a=1}.
 */
package com.obrinex.core.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ServiceOperationContractDeserializer {

    private final static String PARAMETER_KEY = "Key";
    private final static String PARAMETER_VALUE = "Value";

    private String messageParameter;

    ServiceOperationContractDeserializer(String messageParameter) {
        this.messageParameter = messageParameter;
    }

    <K, V> Map<K, V> deserializeAsMap(String serviceOperationResult) throws Exception {
        Map<K, V> result = new HashMap<>();
        JSONObject json = new JSONObject(serviceOperationResult);
        // getJSONArray throws when the parameter is missing or not an array, so the whole call
        // fails.
        JSONArray items = json.getJSONArray(messageParameter);
        for (int i = 0; i < items.length(); ++i) {
            JSONObject resultItem = items.getJSONObject(i);
            Object key = resultItem.opt(PARAMETER_KEY);
            // Elements with no Key entry are skipped, a missing Value is stored as null, and a
            // repeated key keeps the last value.
            if (key != null) {
                Object value = resultItem.opt(PARAMETER_VALUE);
                // The casts are unchecked, so a mismatched K or V only fails later where the
                // entries are read.
                result.put((K) key, (V) value);
            }
        }
        return result;
    }
}
