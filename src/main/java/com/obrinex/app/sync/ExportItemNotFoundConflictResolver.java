package com.obrinex.app.sync;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.DuplicatesHistory;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.QueryColumnValues;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.service.ServiceItemNotFoundException;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Класс для разрешения конфликтов возникающих из-за того, что запись была удалена сервером или
 * на сервнре есть запись, ключ которой совпадает с локальным ключом экспортируемой записи,
 * но эта запись имеет другие данные (например, разное имя)
 */
class ExportItemNotFoundConflictResolver extends ExportConflictResolver {
    private final EntitySchemaManager schemaManager;
    /**
     * The local record is cached after the first load and reset to null after deletion.
     */
    private Entity localRecord;

    ExportItemNotFoundConflictResolver(final Entity logRecord, final Exception exception, final EntitySchemaManager schemaManager) {
        super(logRecord, exception);
        this.schemaManager = schemaManager;
    }

    private EntitySchema getEntitySchema(){
        String modelName = getModelName();
        return schemaManager.get(modelName);
    }

    /**
     * A null result is not cached, so every call while the record is missing runs the query again.
     */
    private Entity getLocalRecord() {
        if (localRecord == null) {
            localRecord = ExportLog.loadRecord(schemaManager, logRecord);
        }
        return localRecord;
    }

    private void deleteLocalRecord() throws Exception {
        Entity localRecord = getLocalRecord();
        if (localRecord != null) {
            DeleteQuery deleteQuery = localRecord.createDeleteQuery();
            QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
            queryExecutor.executeDelete(deleteQuery);
            this.localRecord = null;
        }
    }

    /**
     * Находит запись с указанным Id, устанавливает ей данные локальной записи
     * и удаляет локальную запись
     *
     * @param newRecordId Id новой записи
     */
    private void mergePrimaryRecordWithLocalRecord(final String newRecordId, final List<String> localColumns) throws Exception {
        // Precondition: the local record exists. doResolve checks this before reaching here, so
        // getLocalRecord returns the cached entity.
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);

        EntitySchema entitySchema = getEntitySchema();
        SelectQuery selectQuery = Entity.createSelectQuery(entitySchema, newRecordId);
        String primaryColumnName = entitySchema.getPrimaryColumnName();
        selectQuery.addColumn(primaryColumnName);

        List<Entity> entities = queryExecutor.executeSelect(selectQuery);
        if (!entities.isEmpty()) {
            Entity primaryRecord = entities.get(0);

            //Сохраняем локальные значения удаляемой записи
            Entity localRecord = getLocalRecord();
            // Only the columns still to be exported are copied onto the server-side record. The
            // rest keep that record's values.
            for (String column : localColumns) {
                primaryRecord.set(column, localRecord.get(column));
            }
            //Сохраняем данные записи
            queryExecutor.executeUpdate(primaryRecord.createUpdateQuery());
            //Удаляем запись на клиенте, т.к. мы уже установили ее значения в записи с primaryRecordId
            deleteLocalRecord();
        } else {
            //Если же по какой-то причине записи с указанным Id нет, то устанавливаем
            //primaryRecordId новой записи
            updatePrimaryColumnWithNewRecordId(entitySchema, primaryColumnName, newRecordId);
        }
    }

    /**
     * Changes the local record's primary key in place, from the log's RecordId to newRecordId. An
     * update is used because a second row with the same key cannot be inserted.
     */
    private void updatePrimaryColumnWithNewRecordId(EntitySchema entitySchema, String primaryColumnName, String newRecordId) throws Exception {
        UpdateQuery updateQuery = new UpdateQuery(getModelName());

        QueryColumnValues columnValues = new QueryColumnValues();
        columnValues.put(primaryColumnName, Entity.createQueryParameterExpression(entitySchema, primaryColumnName, newRecordId));
        updateQuery.setColumnValues(columnValues);
        updateQuery.addFilter(new QueryCompareFilter(primaryColumnName, getRecordId()));

        //Сохраняем данные записи не как новые, а ка обновление записи,
        //т.к. нельзя вставлят две записи с одним кюлчом
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
        queryExecutor.executeUpdate(updateQuery);
    }

    /**
     * Each value is set both on the in-memory logRecord, so later getRecordId and getColumnNames
     * calls see it, and on a fresh entity that carries only these fields for the stored update.
     */
    private void updateLogRecord(HashMap<String, Object> fieldValues) throws Exception {
        Entity updateRecord = new Entity(logRecord.getEntitySchema(), logRecord.getPrimaryValue());
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            updateRecord.set(entry.getKey(), entry.getValue());
            logRecord.set(entry.getKey(), entry.getValue());
        }

        // The export log is a system table, so it is written through SystemEntitySchemaManager
        // rather than the model's schemaManager.
        QueryExecutor exportLogQueryExecutor = new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
        exportLogQueryExecutor.executeUpdate(updateRecord.createUpdateQuery());
    }

    /**
     * Returns a mutable copy. The list from ExportLog.getColumnNames comes from Arrays.asList and
     * is fixed-size, so removeAll on it would throw. A missing ColumnNames becomes an empty list.
     */
    private List<String> getColumnNames(final Entity logRecord) {
        List<String> columns = ExportLog.getColumnNames(logRecord);
        if (columns == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(columns);
    }

    /**
     * Находит записи выгрузки, которые содержат указанный primaryRecordId. Находит запись с указанным Id,
     * устанавливает ей данные локальной записи и удаляет локальную запись,
     * устанавлиает полям RecordId и ColumnNames текущей записи выгрузки новые значения,
     * чтобы инициировать повторную выгрузку записи
     *
     * @param primaryRecordId Id записи, которую нужно сохранить
     */
    private ExportResolutionType resolveDuplicateRecordsConflict(final String primaryRecordId) throws Exception {
        // Example: this entry lists "Name,Phone,Email" and other log entries for the primary id
        // list "Name,Phone". Only "Email" remains, and ColumnNames becomes "Email". If nothing
        // remains, the local record is deleted and the conflict is RESOLVED.
        List<String> primaryRecordColumnNames = getColumnNames(logRecord);
        HashMap<String, Object> fieldValues = new HashMap<>();

        //Если в логе выгрузки есть записи с primaryRecordId, то удаляем из списка, имен колонок,
        //которые нужно выгрузить, список всех имен колонок, которые уже были выгружены,
	    ExportLog exportLog = new ExportLog();
        List<Entity> primaryLogRecords = exportLog.getByRecordId(primaryRecordId);
        if (!primaryLogRecords.isEmpty()) {
            for (Entity rec : primaryLogRecords) {
                primaryRecordColumnNames.removeAll(getColumnNames(rec));
            }

            //Если количество именой колонок, которые еще не были выгружены, равно 0, то значит
            //нет нужды повторно выгружать запись, - удалем ее
            if (primaryRecordColumnNames.isEmpty()) {
                deleteLocalRecord();
                return ExportResolutionType.RESOLVED;
            }
            // ColumnNames is rewritten only when other log entries exist for the primary id.
            // Otherwise the original list is kept.
            fieldValues.put("ColumnNames", StringUtils.join(primaryRecordColumnNames, ","));
        }

        // The merge must run before updateLogRecord. updatePrimaryColumnWithNewRecordId filters by
        // getRecordId(), which would already return the new id once logRecord is updated.
        fieldValues.put(ExportLog.COLUMN_RECORD_ID, primaryRecordId);
        mergePrimaryRecordWithLocalRecord(primaryRecordId, primaryRecordColumnNames);
        updateLogRecord(fieldValues);
        // EXPORT_REQUIRED tells the caller to export this log entry again under the new record id.
        return ExportResolutionType.EXPORT_REQUIRED;
    }

    @Override
    ExportResolutionType doResolve() {
        if (exception instanceof ServiceItemNotFoundException) {
            ExportLogOperation action = getExportOperation();
            // Deleting a record the server no longer has is already done.
            if (action == ExportLogOperation.DELETE) {
                return ExportResolutionType.RESOLVED;
            }

            Entity localRecord = getLocalRecord();
            // The local record is gone, so there is nothing to export.
            if (localRecord == null) {
                return ExportResolutionType.RESOLVED;
            } else {
                try {
                    //Пытаемся найти запись с таким же ключом, как и выгружаемая, но с другими данными
                    DuplicatesHistory duplicatesHistory = new DuplicatesHistory(schemaManager);
                    // A non-null result is the id of the record that shares this record's key.
                    String primaryRecordId = duplicatesHistory.findPrimaryRecord(localRecord);
                    if (primaryRecordId != null) {
                        return resolveDuplicateRecordsConflict(primaryRecordId);
                    } else if (action == ExportLogOperation.UPDATE
                            && new ExportErrorLog().containsEntityRecord(getRecordId())) {
                        //Если выгружаемая запись была изменеа и среди ошибок выгрузки есть запись,
                        //связанная с выгружаемой записью, то делаем предположение, что запись была
                        //удалена до изменеия и выгрузить ее уже не получится, поэтому приоритеннее
                        //обработать ошибку выгрузки, ая этого пока не берем на себя
                        return ExportResolutionType.UNRESOLVED;
                    } else {
                        //Если на сервере нет подходящей записи, то значит конфликт нельзя решить
                        //одним из способов, поэтому просто удаляем запись
                        deleteLocalRecord();
                        return ExportResolutionType.RESOLVED;
                    }
                } catch (Exception e) {
                    // Any failure is logged and reported as UNRESOLVED.
                    Logger.getInstance().error(e);
                    return ExportResolutionType.UNRESOLVED;
                }
            }
        }
        return ExportResolutionType.NONE;
    }
}
