/*
 * Gson adapter that turns a JSON tree into an org.json JSONObject by printing the tree and
 * reparsing the text, so Gson-bound classes can hold raw JSON fields.
 */
package com.obrinex.app.metadata;

import com.obrinex.core.util.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {

    @Override
    public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json.toString());
        } catch (JSONException e) {
            // A parse failure is only logged, so the field ends up null and deserialization of the
            // enclosing object carries on.
            Logger.getInstance().error(e);
        }
        return jsonObject;
    }
}
