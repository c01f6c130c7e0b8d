/*
 * Undoes a pending local change to one record, using the export log entries stored for that record
 * id. The first entry's Action decides the repair. A created record is deleted locally, while an
 * updated or deleted one is fetched again from the remote source and inserted into local storage.
 * Afterwards every log entry for the record is removed, so the change is no longer pending.
 */
package com.obrinex.app.sync;

import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.List;

public class DataRecovery {

    private EntitySchemaManager entitySchemaManager;

    public DataRecovery(EntitySchemaManager entitySchemaManager) {
        this.entitySchemaManager = entitySchemaManager;
    }

    /**
     * Returns all export log entries for the id. restoreRecord reads only the first entry's action
     * but removes every entry.
     */
    private List<Entity> getLogRecords(String recordId) throws Exception {
        ExportLog exportLog = new ExportLog();
        return exportLog.getByRecordId(recordId);
    }

    private List<Entity> loadRecords(String schemaName, String id) throws Exception {
        EntitySchema schema = entitySchemaManager.get(schemaName);
        String primaryColumnName = schema.getPrimaryColumnName();
        // Matches the record by comparing the schema's primary column to the given id.
        QueryCompareFilter filter = new QueryCompareFilter(primaryColumnName, id);
        SelectQuery query = new SelectQuery(schemaName).setAllColumns(true).setFilters(filter);
        // Queries the remote source, so the copy returned is the server's current one.
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.REMOTE, entitySchemaManager);
        return queryExecutor.executeSelect(query);
    }

    private void saveRecords(List<Entity> records) throws Exception {
        SQLiteStorage storage = new SQLiteStorage(entitySchemaManager);
        storage.insert(records);
    }

    /**
     * Removes change log after the record was restored.
     */
    private void removeLogs(List<Entity> logRecords) throws Exception {
        ExportLog exportLog = new ExportLog();
        for (Entity log : logRecords) {
            exportLog.remove(log.getPrimaryValue());
        }
    }

    private void removeRecord(String schemaName, String id) throws Exception {
        // Deletes from the local source only, leaving the server untouched.
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, entitySchemaManager);
        EntitySchema schema = entitySchemaManager.get(schemaName);
        String primaryColumnName = schema.getPrimaryColumnName();
        DeleteQuery deleteQuery = new DeleteQuery(schemaName);
        deleteQuery.addFilter(new QueryCompareFilter(primaryColumnName, id));
        queryExecutor.executeDelete(deleteQuery);
    }

    public void restoreRecord(String schemaName, String id) throws Exception {
        List<Entity> logRecords = getLogRecords(id);
        // With no log entries there is no pending change, so nothing is restored or removed.
        if (logRecords.isEmpty())
            return;
        String logAction = logRecords.get(0).getString("Action");
        ExportLogOperation operation = ExportLogOperation.get(logAction);
        switch (operation) {
            case CREATE:
                // A local create is undone by deleting the local row.
                removeRecord(schemaName, id);
                break;
            case UPDATE:
            case DELETE:
                // An update or delete is undone by reloading the remote record by primary key and
                // inserting it locally.
                List<Entity> records = loadRecords(schemaName, id);
                saveRecords(records);
                break;
        }
        // Reached only after the data step succeeds. An exception above leaves the log entries in
        // place.
        removeLogs(logRecords);
    }
}
