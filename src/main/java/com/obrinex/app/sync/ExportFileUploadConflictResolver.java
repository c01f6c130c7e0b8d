/*
 * Resolver for failed file uploads, working on the exception held by the base class. A
 * missing-file load error, or a 400 response when the server has no such record, ends in deleting
 * the local row so it is no longer exported. A 400 with the record present on the server stays
 * UNRESOLVED, any other exception yields NONE for the next resolver, and an error while resolving
 * is logged and treated as UNRESOLVED.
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
import com.obrinex.core.net.ServerException;
import com.obrinex.core.service.FileLoadException;
import com.obrinex.core.service.FileLoadExceptionCode;
import com.obrinex.core.util.Logger;

import java.util.List;

/**
 * Класс для разрешения конфликтов возникающих при попытке экспорта данных ввиде файлов.
 */
class ExportFileUploadConflictResolver extends ExportConflictResolver {
    private final EntitySchemaManager schemaManager;

    ExportFileUploadConflictResolver(final Entity logRecord, final Exception exception, final EntitySchemaManager schemaManager) {
        super(logRecord, exception);
        this.schemaManager = schemaManager;
    }

    /**
     * Asks the remote data source for the primary key of the logged record id; any returned row
     * means the server already has the record.
     */
    private boolean hasRemoteRecord() throws Exception {
        EntitySchema entitySchema = schemaManager.get(getModelName());
        SelectQuery selectQuery = Entity.createSelectQuery(entitySchema, getRecordId());
        selectQuery.addColumn(entitySchema.getPrimaryColumnName());

        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.REMOTE, schemaManager);
        List<Entity> entities = queryExecutor.executeSelect(selectQuery);
        return !entities.isEmpty();
    }

    private EntitySchema getEntitySchema(){
        String modelName = getModelName();
        return schemaManager.get(modelName);
    }

    /**
     * Deletes by primary key on the local source only, built straight from the model name and
     * record id of the log entry, without loading the row first.
     */
    private void deleteLocalRecord() throws Exception {
        DeleteQuery deleteQuery = new DeleteQuery(getModelName());
        deleteQuery.addFilter(new QueryCompareFilter(getEntitySchema().getPrimaryColumnName(), getRecordId()));
        new QueryExecutor(DataSourceType.LOCAL, schemaManager).executeDelete(deleteQuery);
    }

    @Override
    ExportResolutionType doResolve() {
        try {
            if (exception instanceof FileLoadException) {
                FileLoadException fileLoadException = (FileLoadException) exception;
                FileLoadExceptionCode exceptionCode = fileLoadException.getCode();
                if (exceptionCode == FileLoadExceptionCode.FILE_NOT_FOUND) {
                    Logger.getInstance().warn(exception);
                    // The error is stored with no export log id before the local row is removed.
                    new ExportErrorLog().add(exception, null);
                    deleteLocalRecord();
                    return ExportResolutionType.RESOLVED;
                }
            }


            if (exception instanceof ServerException) {
                ServerException serverException = (ServerException) exception;
                final int badRequestCode = 400;
                // Only HTTP 400 is handled here; other status codes fall through to NONE.
                if (serverException.getResponse().getStatusCode() == badRequestCode) {
                    if (!hasRemoteRecord()) {
                        // если не удается выгрузить файл, который запрещено изменять, и на сервере нет записи с таким Id,
                        // то удалем локально запись, чтобы она не выгружалась
                        deleteLocalRecord();
                        return ExportResolutionType.RESOLVED;
                    } else {
                        // если на сервере есть запись с таким id, обрабатываем ошибку коллизии ключей
                        return ExportResolutionType.UNRESOLVED;
                    }
                }
            }
        } catch (Exception e) {
            // Failures of the remote lookup, the local delete or the error log insert end as
            // UNRESOLVED instead of propagating.
            Logger.getInstance().error(e);
            return ExportResolutionType.UNRESOLVED;
        }
        return ExportResolutionType.NONE;
    }
}
