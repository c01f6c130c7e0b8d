/*
 * Describes how one model's data is imported during sync, bound from manifest JSON by Gson.
 * Deserializer accepts either a bare model name or a full object. It binds the object through a
 * separate Gson instance with adapters for sync columns, filters, raw JSON and lookup expansion.
 * QueryFilter fields are built while parsing. The raw SyncFilter is kept as JSON and turned into a
 * QueryFilter only on request, with a caller-supplied EntitySchemaManager.
 */
package com.obrinex.app.metadata;

import com.obrinex.core.data.JSONQueryBuilder;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ModelDataImportConfig {

    private boolean Ignore = false;
    private Integer Position = null;
    private String Name = null;
    private List<SyncColumnConfig> SyncColumns = null;
    private List<String> HistoricalColumns = null;
    /**
     * Raw filter JSON, kept for getSyncFilterAsQueryFilter.
     */
    private JSONObject SyncFilter = null;
    private QueryFilter QueryFilter = null;
    private QueryFilter RequiredDataFilter = null;
    private ExpandLookupsConfig ExpandLookups = null;
    private String SyncByParentObjectWithRights = null;

    public ModelDataImportConfig(String name) {
        this.Name = name;
    }

    public boolean isIgnore() {
        return Ignore;
    }

    public Integer getPosition() {
        return Position;
    }

    public String getName() {
        return Name;
    }

    public List<SyncColumnConfig> getSyncColumns() {
        return SyncColumns;
    }

    public List<String> getHistoricalColumns() {
        return HistoricalColumns;
    }

    public QueryFilter getQueryFilter() {
        return QueryFilter;
    }

    public QueryFilter getRequiredDataFilter() {
        return RequiredDataFilter;
    }

    /**
     * ExpandLookups true expands every column, a list expands only the listed ones, and false or
     * absent expands none. Example: with ["Owner"], "Owner" gives true and "Account" gives false.
     */
    public boolean isExpandLookupColumn(String columnName) {
        if(ExpandLookups == null) {
            return false;
        }
        else if(ExpandLookups.allColumns) {
            return true;
        } else {
            return ExpandLookups.columns != null && ExpandLookups.columns.contains(columnName);
        }
    }

    public String getSyncByParentObjectWithRights() {
        return SyncByParentObjectWithRights;
    }

    /**
     * Builds a new QueryFilter on each call, passing Name along with the filter, and returns null
     * when the config has no SyncFilter.
     */
    public QueryFilter getSyncFilterAsQueryFilter(EntitySchemaManager schemaManager) throws Exception {
        if(SyncFilter == null) {
            return null;
        }
        SyncFilterDeserializer syncFilterDeserializer = new SyncFilterDeserializer(schemaManager);
        return syncFilterDeserializer.deserialize(SyncFilter, Name);
    }

    static class Deserializer implements JsonDeserializer<ModelDataImportConfig> {

        @Override
        public ModelDataImportConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // A bare string such as "Contact" yields a config with only the name set and every
            // other field at its default.
            if(json.isJsonPrimitive()) {
                return new ModelDataImportConfig(json.getAsString());
            }

            // The inner Gson has no adapter for ModelDataImportConfig, so it binds fields
            // reflectively rather than calling this deserializer again.
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(SyncColumnConfig.class, new SyncColumnConfig.Deserializer());
            gson.registerTypeAdapter(QueryFilter.class, new QueryFilterDeserializer());
            gson.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
            gson.registerTypeAdapter(ExpandLookupsConfig.class, new ExpandLookupsConfigDeserializer());
            return gson.create().fromJson(json, ModelDataImportConfig.class);
        }
    }

    /**
     * Builds QueryFilter fields through JSONQueryBuilder. Any failure is logged and yields null,
     * leaving that filter unset instead of failing the whole manifest parse.
     */
    static class QueryFilterDeserializer implements JsonDeserializer<QueryFilter> {

        @Override
        public QueryFilter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                JSONObject jsonObject = new JSONObject((json.toString()));
                return JSONQueryBuilder.createFilter(jsonObject);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
            return null;
        }
    }

    /**
     * A boolean sets allColumns and an array lists column names. Any other shape makes
     * getAsJsonArray throw.
     */
    static class ExpandLookupsConfigDeserializer implements JsonDeserializer<ExpandLookupsConfig> {

        @Override
        public ExpandLookupsConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if(json.isJsonPrimitive()) {
                return new ExpandLookupsConfig(json.getAsBoolean());
            }
            JsonArray jsonArray = json.getAsJsonArray();
            List<String> columns = new ArrayList<>();
            for(JsonElement jsonElement : jsonArray) {
                columns.add(jsonElement.getAsString());
            }

            return new ExpandLookupsConfig(columns);
        }
    }

    /**
     * The constructor used decides the mode: either allColumns is set or columns holds names.
     */
    private static class ExpandLookupsConfig {
        boolean allColumns = false;
        List<String> columns = null;

        ExpandLookupsConfig(List<String> columns) {
            this.columns = columns;
        }

        ExpandLookupsConfig(boolean allColumns) {
            this.allColumns = allColumns;
        }
    }

}
