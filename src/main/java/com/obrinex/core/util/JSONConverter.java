package com.obrinex.core.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JSONConverter {

    private JSONConverter() {
    }

    /**
     * Each item is read with getString, so numbers and booleans become their string form.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    public static JSONArray toJSONArray(List<?> list) {
        return new JSONArray(list);
    }
}
