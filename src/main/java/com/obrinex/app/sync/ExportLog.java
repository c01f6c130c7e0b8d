/*
 * Reads and writes the local SysMobileLog table, a queue of pending exports in which each row
 * names a model, a record id, an action and the comma-joined columns to send. Instance methods
 * add, list, count and remove queue rows through a fresh local executor backed by the system
 * schema manager, and listings come back ordered by ActionDateTime, oldest first. Static helpers
 * used by the resolvers turn a queue row back into the business record it refers to, loaded
 * locally with the caller's schema manager, and into insert, update or delete queries for it.
 */
package com.obrinex.app.sync;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.JSONResultSet;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryAggregationType;
import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.QueryOrderDirection;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для работы с логом выгрузки на сервер
 */
public class ExportLog {
    public static final String COLUMN_RECORD_ID = "RecordId";
    public static final String COLUMN_MODEL_NAME = "ModelName";
    public static final String COLUMN_ACTION = "Action";
    public static final String SYS_MOBILE_LOG_SCHEMA_NAME = "SysMobileLog";
    private static final String COUNT_ALIAS = "Count";

    /**
     * True when at least one queue row carries the record id; add does not check for existing
     * rows, so one record can have several.
     */
    public boolean hasRecord(final String recordId) throws DataQueryException {
        return !getByRecordId(recordId).isEmpty();
    }

    public List<Entity> getByRecordId(final String recordId) throws DataQueryException {
        SelectQuery selectQuery = getSelectQuery();
        QueryCompareFilter filter = new QueryCompareFilter(COLUMN_RECORD_ID, recordId);
        selectQuery.setFilters(filter);
        return getExecutor().executeSelect(selectQuery);
    }

    public List<Entity> getByAction(final ExportLogOperation operation) throws DataQueryException {
        SelectQuery selectQuery = getSelectQuery();
        // Filters on the lowercase text stored by add, such as update for UPDATE.
        QueryCompareFilter filter = new QueryCompareFilter(COLUMN_ACTION, operation.getValue());
        selectQuery.setFilters(filter);
        return getExecutor().executeSelect(selectQuery);
    }

    public List<Entity> getAll() throws DataQueryException {
        SelectQuery selectQuery = getSelectQuery();
        return getExecutor().executeSelect(selectQuery);
    }

    public boolean isEmpty() throws DataQueryException {
        // Counts Id through an aggregate column aliased Count and reads it from the first row of
        // the rows array in the JSON result.
        QueryFunctionExpression countExpression = new QueryFunctionExpression(QueryFunctionType.AGGREGATION);
        countExpression.setAggregationType(QueryAggregationType.COUNT);
        countExpression.setFunctionArgument("Id");
        QueryColumn columnExpression = new QueryColumn(countExpression);
        columnExpression.setAlias(COUNT_ALIAS);

        SelectQuery selectQuery = new SelectQuery(SYS_MOBILE_LOG_SCHEMA_NAME)
                .addColumn(columnExpression);

        JSONResultSet resultSet = getExecutor().executeSelect(selectQuery, JSONResultSet.class);
        try {
            JSONArray rows = resultSet.getValue().getJSONArray("rows");
            JSONObject row = rows.getJSONObject(0);
            return row.getLong(COUNT_ALIAS) == 0;
        } catch (JSONException ignored) {
        }
        // A missing or malformed count is treated as a non-empty log, so the answer is false.
        return false;
    }

    /**
     * Stamps the row with a new random Id and the current time, which sets its place in the
     * ordered listings, and stores columnNames joined by commas, so [Name, Phone] becomes
     * Name,Phone.
     */
    public void add(
            final String modelName,
            final String recordId,
            final ExportLogOperation operation,
            final List<String> columnNames) throws DataQueryException {
        InsertQuery insertQuery = new InsertQuery(SYS_MOBILE_LOG_SCHEMA_NAME)
                .putParameterValue("Id", UUID.randomUUID().toString())
                .putParameterValue(ExportLog.COLUMN_RECORD_ID, recordId)
                .putParameterValue(ExportLog.COLUMN_MODEL_NAME, modelName)
                .putParameterValue(ExportLog.COLUMN_ACTION, operation.getValue())
                .putParameterValue("ActionDateTime", new Date())
                .putParameterValue("ColumnNames", StringUtils.join(columnNames, ","));
        getExecutor().executeInsert(insertQuery);
    }

    /**
     * Removes one queue row by its own Id, not by the record id it refers to.
     */
    public void remove(final String id) throws DataQueryException {
        QueryCompareFilter filter = new QueryCompareFilter("Id", id);
        DeleteQuery deleteQuery = new DeleteQuery(SYS_MOBILE_LOG_SCHEMA_NAME);
        deleteQuery.addFilter(filter);
        getExecutor().executeDelete(deleteQuery);
    }

    /**
     * Returns null when the referenced record is no longer present locally or cannot be read; only
     * the logged columns and the primary key are loaded, unless ColumnNames is empty.
     */
    static InsertQuery getInsertQuery(final EntitySchemaManager schemaManager, final Entity exportLogRecord) {
        Entity entity = loadRecord(schemaManager, exportLogRecord, false);
        if (entity != null) {
            return entity.createInsertQuery();
        }
        return null;
    }

    /**
     * Builds the update from only the logged columns and the primary key, so other fields are not
     * written; null when the record is gone.
     */
    static UpdateQuery getUpdateQuery(final EntitySchemaManager schemaManager, final Entity exportLogRecord) {
        Entity entity = loadRecord(schemaManager, exportLogRecord, false);
        if (entity != null) {
            return entity.createUpdateQuery();
        }
        return null;
    }

    /**
     * Needs no stored row, because an entity holding only the logged primary value is enough to
     * build the delete.
     */
    static DeleteQuery getDeleteQuery(final EntitySchemaManager schemaManager, final Entity exportLogRecord) {
        EntitySchema schema = schemaManager.get(exportLogRecord.getString(ExportLog.COLUMN_MODEL_NAME));
        Entity entity = new Entity(schema);
        entity.setPrimaryValue(exportLogRecord.getString(ExportLog.COLUMN_RECORD_ID));
        return entity.createDeleteQuery();
    }

    /**
     * Loads all columns for CREATE and DELETE entries and only the logged columns for UPDATE; an
     * unknown action also gets all columns, since null is not UPDATE.
     */
    static Entity loadRecord(final EntitySchemaManager schemaManager, final Entity exportLogRecord) {
        return loadRecord(schemaManager, exportLogRecord, getLogOperation(exportLogRecord) != ExportLogOperation.UPDATE);
    }

    static Entity loadRecord(final EntitySchemaManager schemaManager, final Entity exportLogRecord, final boolean allColumns) {
        QueryExecutor executor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
        String modelName = exportLogRecord.getString(ExportLog.COLUMN_MODEL_NAME);
        EntitySchema schema = schemaManager.get(modelName);
        SelectQuery selectQuery = new SelectQuery(modelName);
        if (allColumns) {
            selectQuery.setAllColumns(true);
        } else {
            // The logged column list narrows the select, and the primary column is added so the
            // result keeps its key; an empty list falls back to all columns.
            List<String> columnNames = getColumnNames(exportLogRecord);
            if (columnNames != null) {
                for (String columnName : columnNames) {
                    selectQuery.addColumn(columnName);
                }
                selectQuery.addColumn(schema.getPrimaryColumnName());
            } else {
                selectQuery.setAllColumns(true);
            }
        }
        selectQuery.addFilter(new QueryCompareFilter(
              schema.getPrimaryColumnName(),
              exportLogRecord.getString(ExportLog.COLUMN_RECORD_ID)));
        // Query errors are logged and returned as null, the same as a missing record, so callers
        // cannot tell the two apart.
        try {
            List<Entity> entities = executor.executeSelect(selectQuery);
            if (!entities.isEmpty()) {
                return entities.get(0);
            }
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        return null;
    }

    /**
     * Maps the stored action text back to the enum; an unknown or missing value is only logged,
     * and null is returned for callers to handle.
     */
    static ExportLogOperation getLogOperation(final Entity exportLogRecord) {
        String operation = exportLogRecord.getString(COLUMN_ACTION);
        ExportLogOperation value = ExportLogOperation.get(operation);
        if (value == null) {
            String message = "Export log record \"" + exportLogRecord.getPrimaryValue() + "\" is invalid. Field \"" + COLUMN_ACTION + "\" must contains \"create\", \"update\" or \"delete\" but contains \"" + operation + "\"";
            Logger.getInstance().warn(new Exception(message));
        }
        return value;
    }

    /**
     * Returns null, not an empty list, when ColumnNames is null or empty; otherwise it splits on
     * commas, so Name,Phone gives [Name, Phone], in a fixed-size list that cannot be added to or
     * removed from.
     */
    static List<String> getColumnNames(final Entity logEntity) {
        String columnNames = logEntity.getString("ColumnNames");
        if (StringUtils.isEmpty(columnNames)) {
            return null;
        }
        return Arrays.asList(columnNames.split(","));
    }

    private SelectQuery getSelectQuery() {
        SelectQuery selectQuery = new SelectQuery(ExportLog.SYS_MOBILE_LOG_SCHEMA_NAME)
                .addColumn("Id")
                .addColumn(COLUMN_MODEL_NAME)
                .addColumn(COLUMN_RECORD_ID)
                .addColumn("RecordPrimaryDisplayValue")
                .addColumn(COLUMN_ACTION)
                .addColumn("ColumnNames")
                .addColumn("IsSplit");
        // Orders by ActionDateTime ascending at position 0, so queue rows come back in the order
        // their actions were logged.
        QueryColumn orderColumn = new QueryColumn("ActionDateTime");
        orderColumn.setOrderDirection(QueryOrderDirection.ASC);
        orderColumn.setOrderPosition(0);
        selectQuery.addColumn(orderColumn);
        return selectQuery;
    }

    private QueryExecutor getExecutor() {
        return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
    }
}
