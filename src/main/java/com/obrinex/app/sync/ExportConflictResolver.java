/*
 * Base of a chain of resolvers that decide what to do with an export log entry whose upload
 * failed, keeping the failed log record and its exception for subclasses to inspect. Each resolver
 * may link one successor, and resolve() runs its own doResolve() and falls back to the successor
 * on NONE, or asks the successor first when the flag is set.
 */
package com.obrinex.app.sync;

import com.obrinex.core.entity.Entity;

/**
 * Базовый класс для разрешения конфликтов экспорта
 */
abstract class ExportConflictResolver {
    private ExportConflictResolver successor = null;
    private boolean hasFlagReturnSuccessorResultFirst = false;

    protected final Exception exception;
    protected final Entity logRecord;

    protected String getRecordId(){
        return logRecord.getString(ExportLog.COLUMN_RECORD_ID);
    }

    protected String getModelName(){
        return logRecord.getString(ExportLog.COLUMN_MODEL_NAME);
    }

    protected ExportLogOperation getExportOperation(){
        return ExportLog.getLogOperation(logRecord);
    }

    ExportConflictResolver(final Entity logRecord, final Exception exception) {
        this.logRecord = logRecord;
        this.exception = exception;
    }

    void setSuccessor(final ExportConflictResolver successor) {
        setSuccessor(successor, false);
    }

    void setSuccessor(final ExportConflictResolver successor, final boolean hasFlagReturnSuccessorResultFirst) {
        this.successor = successor;
        this.hasFlagReturnSuccessorResultFirst = hasFlagReturnSuccessorResultFirst;
    }

    /**
     * With the flag set, a non-NONE answer from the successor wins at once, and a NONE from it is
     * remembered so the successor is not asked twice. For example, own NONE with successor
     * RESOLVED gives RESOLVED, and with no successor NONE is returned as is.
     */
    public final ExportResolutionType resolve() throws Exception {
        final boolean hasSuccessor = successor != null;
        ExportResolutionType successorResult = null;
        if (hasSuccessor && hasFlagReturnSuccessorResultFirst) {
            successorResult = successor.resolve();
            if (successorResult != ExportResolutionType.NONE) {
                return successorResult;
            }
        }

        final ExportResolutionType resolution = doResolve();
        if (resolution == ExportResolutionType.NONE && hasSuccessor) {
            if (successorResult == null) {
                successorResult = successor.resolve();
            }
            return successorResult;
        }
        return resolution;
    }

    abstract ExportResolutionType doResolve() throws Exception;
}
