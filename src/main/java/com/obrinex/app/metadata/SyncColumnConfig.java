/*
 * Settings for one synced column: its name, whether binary data is imported, and whether the
 * record id is used as the file name. Deserializer accepts a bare column name, which leaves both
 * flags false. It also accepts an object, which a plain Gson binds field by field.
 */
package com.obrinex.app.metadata;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SyncColumnConfig {

    private boolean UseRecordIdAsFileName = false;
    private boolean ImportBinaryData = false;
    private String Name = null;

    public SyncColumnConfig(String name) {
        this.Name = name;
    }

    public boolean useRecordIdAsFileName() {
        return UseRecordIdAsFileName;
    }

    public boolean importBinaryData() {
        return ImportBinaryData;
    }

    public String getName() {
        return Name;
    }

    static class Deserializer implements JsonDeserializer<SyncColumnConfig> {

        @Override
        public SyncColumnConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonPrimitive()) {
                return new SyncColumnConfig(json.getAsString());
            } else {
                // The plain Gson has no adapter for this class, so it binds reflectively instead
                // of recursing into Deserializer.
                return new Gson().fromJson(json, SyncColumnConfig.class);
            }
        }
    }
}
