/*
 * Holds one record's column values in a map keyed by column name and builds insert, update, delete
 * and select queries for the table its schema names. Values come in through set, which converts
 * them by the schema's column type, or through setRaw, which stores them unchanged; the typed
 * getters only cast what was stored. Update and delete filter on the primary column equal to the
 * entity's primary value, so that value must be set beforehand.
 */
package com.obrinex.core.entity;

import com.obrinex.core.data.DataValueType;
import com.obrinex.core.data.EntityValueConverter;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryColumnValues;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Entity {
    protected EntitySchema schema;

    /**
     * Null values stay as entries and reach insert and update as nulls unless skipNulls drops
     * them.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Leaves schema null; a subclass must assign it before any call that reads column names.
     */
    protected Entity() {
    }

    /**
     * The primary value goes in through setRaw and is not converted.
     */
    public Entity(EntitySchema schema, String primaryValue) {
        this.schema = schema;

        this.setPrimaryValue(primaryValue);
    }

    public Entity(EntitySchema schema) {
        this(schema, UUID.randomUUID().toString());
    }

    /**
     * Null is stored unconverted; other values are converted to the column's type, which is null
     * for a column the schema lacks.
     */
    public Entity set(String columnName, Object value) {
        values.put(columnName, validateValue(columnName, value));
        return this;
    }

    public Entity setRaw(String columnName, Object value) {
        values.put(columnName, value);
        return this;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getString(String columnName) {
        return (String) get(columnName);
    }

    /**
     * Returns 0 for a missing or null value; otherwise the stored object must be an Integer or the
     * cast throws ClassCastException. getFloat follows the same rule with Float.
     */
    public int getInt(String columnName) {
        return (int)(get(columnName) == null ? 0 : get(columnName));
    }

    public float getFloat(String columnName) {
        return (float)(get(columnName) == null ? 0f : get(columnName));
    }

    public Date getDate(String columnName) {
        return (Date) get(columnName);
    }

    /**
     * Missing or null reads as false.
     */
    public boolean getBoolean(String columnName) {
        return get(columnName) != null && (boolean) get(columnName);
    }

    public Entity getEntity(String columnName) {
        return (Entity) get(columnName);
    }

    public Entity setPrimaryValue(String value) {
        setRaw(schema.getPrimaryColumnName(), value);
        return this;
    }

    public String getPrimaryValue() {
        return getString(schema.getPrimaryColumnName());
    }

    /**
     * Goes through set, so unlike the primary value it is converted by column type.
     */
    public Entity setPrimaryDisplayValue(String value) {
        set(schema.getPrimaryDisplayColumnName(), value);
        return this;
    }

    public String getPrimaryDisplayValue() {
        return getString(schema.getPrimaryDisplayColumnName());
    }

    public Entity setPrimaryImageValue(String value) {
        set(schema.getPrimaryImageColumnName(), value);
        return this;
    }

    public String getPrimaryImageValue() {
        return getString(schema.getPrimaryImageColumnName());
    }

    public EntitySchema getEntitySchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema.getName();
    }

    public Iterator<Map.Entry<String, Object>> iterator() {
        return values.entrySet().iterator();
    }

    /**
     * Shallow copy: editing the map leaves the entity alone, but value objects are shared;
     * iterator instead walks the live map.
     */
    public Map<String, Object> getValues() {
        return new HashMap<String, Object>(values);
    }

    public boolean hasColumn(String columnName) {
        return schema.hasColumn(columnName);
    }

    public boolean isLookupColumn(String columnName) {
        return schema.isLookupColumn(columnName);
    }

    /**
     * Sends every non-system column held, including the primary column and nulls.
     */
    public InsertQuery createInsertQuery() {
        InsertQuery query = new InsertQuery(getSchemaName());
        query.setColumnValues(createQueryColumnValues(false, false));
        return query;
    }

    public UpdateQuery createUpdateQuery() {
        return createUpdateQuery(false);
    }

    /**
     * The primary column is left out of the column values and used only in the filter; skipNulls
     * leaves null columns untouched instead of setting them to null.
     */
    public UpdateQuery createUpdateQuery(boolean skipNulls) {
        UpdateQuery query = new UpdateQuery(getSchemaName());
        query.setColumnValues(createQueryColumnValues(true, skipNulls));
        query.addFilter(createPrimaryColumnFilter(schema, getPrimaryValue()));
        return query;
    }

    public DeleteQuery createDeleteQuery() {
        DeleteQuery query = new DeleteQuery(getSchemaName());
        query.addFilter(createPrimaryColumnFilter(schema, getPrimaryValue()));
        return query;
    }

    /**
     * Selects just the primary column with no filter, whereas the static overload filters by a
     * primary value and adds no column.
     */
    public SelectQuery createSelectQuery() {
        return new SelectQuery(schema.getName())
                .addColumn(schema.getPrimaryColumnName());
    }

    private Object validateValue(String columnName, Object value) {
        if (value == null) {
            return null;
        }

        return EntityValueConverter.convert(getEntitySchema().getColumnType(columnName), value, true);
    }

    /**
     * Example: Id, Name and CreatedOn with isUpdate true yield only Name, CreatedOn being a system
     * column and Id the primary one.
     */
    private QueryColumnValues createQueryColumnValues(boolean isUpdate, boolean skipNulls) {
        QueryColumnValues values = new QueryColumnValues();

        for (Map.Entry<String, Object> valueEntry : this.values.entrySet()) {
            String columnName = valueEntry.getKey();
            if (EntitySchema.isSystemColumn(columnName)) {
                continue;
            }
            if (isUpdate && columnName.equals(schema.getPrimaryColumnName())) {
                continue;
            }
            Object value = valueEntry.getValue();
            if (skipNulls && value == null) {
                continue;
            }
            values.put(columnName, createQueryParameterExpression(schema, columnName, value));
        }
        return values;
    }

    public static SelectQuery createSelectQuery(EntitySchema schema, String primaryValue) {
        SelectQuery query = new SelectQuery(schema.getName());
        query.addFilter(createPrimaryColumnFilter(schema, primaryValue));
        return query;
    }

    /**
     * The data type comes from the schema column; a lookup value must be an Entity and is replaced
     * by its primary value, so a lookup stored by setRaw as a plain string fails the cast.
     */
    public static QueryParameterExpression createQueryParameterExpression(EntitySchema schema, String columnName,
                                                                          Object value) {
        DataValueType dataValueType = DataValueType.getByEntitySchemaColumn(schema, columnName);
        EntitySchemaColumnType columnType = schema.getColumnType(columnName);
        Object parameterValue = value;

        if (parameterValue != null && columnType == EntitySchemaColumnType.LOOKUP) {
            parameterValue = ((Entity) value).getPrimaryValue();
        }

        QueryParameter parameter = new QueryParameter(parameterValue, dataValueType);
        return new QueryParameterExpression(parameter);
    }

    public static QueryCompareFilter createPrimaryColumnFilter(EntitySchema schema, String primaryValue) {
        return getColumnFilter(schema, schema.getPrimaryColumnName(), primaryValue);
    }

    /**
     * Unknown columns raise IllegalArgumentException; createPrimaryColumnFilter makes no such
     * check.
     */
    public static QueryCompareFilter createColumnFilter(EntitySchema schema, String columnName, String value) {
        if (schema.getColumn(columnName) == null) {
            throw new IllegalArgumentException("Schema does not have column \"" + columnName + "\"");
        }
        return getColumnFilter(schema, columnName, value);
    }

    private static QueryCompareFilter getColumnFilter(EntitySchema schema, String columnName, String value) {
        return new QueryCompareFilter(columnName, createQueryParameterExpression(schema, columnName, value));
    }
}
