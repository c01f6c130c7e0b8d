/*
 * Turns a data service select response into a result set of entities. build reads the rows array,
 * and each row object becomes an entity of the query's root schema, where every key is a column
 * name or a dotted lookup path. Plain names are converted by column type and stored raw. Dotted
 * paths walk down lookup columns, reusing or creating nested entities, and set the value on the
 * last one. Keys unknown to the schema are skipped, and errors reading single values are logged
 * rather than thrown.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DataServiceEntityResultSetBuilder implements DataServiceResultSetBuilder<ResultSet<List<Entity>>> {
    private final EntitySchemaManager entitySchemaManager;
    private final EntitySchema rootEntitySchema;


    DataServiceEntityResultSetBuilder(final EntitySchemaManager entitySchemaManager, final SelectQuery query) {
        this.entitySchemaManager = entitySchemaManager;
        // Resolved once from the query's entity name; every row entity uses this schema.
        this.rootEntitySchema = entitySchemaManager.get(query.getEntityName());
    }

    /**
     * Builds an entity from JSON-object row.
     *
     * @param row JSON-object row to build entity from.
     * @return built entity.
     */
    private Entity createEntity(final JSONObject row) {
        Entity entity = new Entity(this.rootEntitySchema);

        Iterator<String> keysIterator = row.keys();
        while (keysIterator.hasNext()) {
            String columnName = keysIterator.next();
            Object columnValue = this.getValue(columnName, row);
            this.setColumnValue(entity, columnName, columnValue);
        }
        return entity;
    }

    private void setColumnValue(final Entity entity, final String columnName, final Object value) {
        // Example: the key "Account.Owner" is split into [Account, Owner] and walked, while "Name"
        // is set directly.
        if (ColumnUtils.isLookupSubColumn(columnName)) {
            List<String> pathColumns = ColumnUtils.splitLookupPathColumns(columnName);
            this.setLookupSubColumnValue(entity, pathColumns, value, null);
        } else {
            this.setEntityColumnValue(entity, columnName, value);
        }
    }

    private void setLookupSubColumnValue(final Entity entity, final List<String> pathColumns,
                                         final Object value, final String path) {

        // Consumes the first path element; splitLookupPathColumns returns a fresh mutable list, so
        // removing from it is allowed.
        String columnName = pathColumns.remove(0);
        if (!entity.hasColumn(columnName)) {
            return;
        }

        // A non-lookup column, or the last element of the path, takes the value itself. Example:
        // for [Account, Owner], Account is a lookup with Owner remaining, so recursion goes on. At
        // Owner the list is empty, so the value is set there.
        if (!entity.isLookupColumn(columnName) || pathColumns.size() <= 0) {
            this.setEntityColumnValue(entity, columnName, value);
            return;
        }

        // Stops before a nested entity would be created just to hold a missing value.
        if (value == null) {
            return;
        }

        // Extends the walked path for the next level; at the top level the parent path is null.
        String columnPath = EntityValueConverter.getColumnPath(path, columnName);

        // Reuses the nested entity the row already holds for this lookup, so several sub-columns
        // of one lookup fill the same entity; otherwise EntityValueConverter.setLookupValue
        // supplies one.
        Entity columnValue = entity.getEntity(columnName);
        if (columnValue == null) {
            columnValue = EntityValueConverter.setLookupValue(entity, this.entitySchemaManager, columnName);
        }
        this.setLookupSubColumnValue(columnValue, pathColumns, value, columnPath);
    }

    private void setEntityColumnValue(final Entity entity, final String columnName, final Object value) {

        // Columns absent from the schema are ignored instead of failing the whole row.
        if (!entity.hasColumn(columnName)) {
            return;
        }

        EntitySchemaColumn column = entity.getEntitySchema().getColumn(columnName);
        Object columnValue = this.convertValue(value, column);
        entity.setRaw(columnName, columnValue);
    }


    private Object convertValue(final Object value, final EntitySchemaColumn column) {
        // row.get returns JSONObject.NULL for JSON nulls, so this branch covers only values whose
        // read failed in getValue.
        if (value == null) {
            return null;
        }
        EntitySchemaColumnType columnType = column.getType();

        // Lookups become entities of the referenced schema, image and binary columns are always
        // left null, and every other type goes through EntityValueConverter.convert.
        switch (columnType) {
            case LOOKUP:
                return this.convertLookupValue(value, column.getReferenceSchemaName());
            case IMAGE:
            case BINARY:
                return null;
            default:
                return EntityValueConverter.convert(columnType, value, false);
        }
    }

    /**
     * Returns column value from entity row.
     *
     * @param key column name.
     * @param row entity row.
     * @return column value.
     */
    private Object getValue(final String key, final JSONObject row) {
        // On a read error the exception is logged and null is returned, so one bad value does not
        // abort building the row.
        try {
            return row.get(key);
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        return null;
    }


    /**
     * Returns lookup value by JSON.
     *
     * @return lookup value.
     */
    private Entity convertLookupValue(final Object value, final String entitySchemaName) {
        // A lookup value must be an object with value and displayValue fields; any other shape,
        // JSONObject.NULL included, yields null.
        if (!(value instanceof JSONObject)) {
            return null;
        }

        try {
            EntitySchema entitySchema = this.entitySchemaManager.get(entitySchemaName);
            Entity entity = new Entity(entitySchema);
            JSONObject jsonObject = (JSONObject) value;
            // getString throws if the value field is missing; the catch then logs the error and
            // null is returned for the whole lookup.
            entity.setPrimaryValue(jsonObject.getString("value"));
            // displayValue is read only when the schema has a primary display column; optString
            // returns an empty string when the field is absent.
            if (!StringUtils.isEmpty(entitySchema.getPrimaryDisplayColumnName())) {
                entity.setPrimaryDisplayValue(jsonObject.optString("displayValue"));
            }
            return entity;
        } catch (Exception exception) {
            Logger.getInstance().error(exception);
        }
        return null;
    }

    /**
     * Builds result object from JSON-object.
     *
     * @param response result JSON-object.
     * @return result object.
     * @throws Exception error details.
     */
    @Override
    public ResultSet<List<Entity>> build(final JSONObject response) throws Exception {
        // getJSONArray throws when rows is missing or not an array, and unlike per-value errors,
        // that exception reaches the caller.
        JSONArray rows = response.getJSONArray("rows");
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            Entity entity = this.createEntity(rows.getJSONObject(i));
            entities.add(entity);
        }
        // Entities keep the order of the rows array.
        return new EntityResultSet(entities);
    }
}
