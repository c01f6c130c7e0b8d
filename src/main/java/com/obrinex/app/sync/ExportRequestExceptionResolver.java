/*
 * Resolver for server errors raised while sending an export entry. Authorization failures are
 * rethrown, a failed delete is undone by restoring the record through DataRecovery and marked
 * RESOLVED, other server errors are UNRESOLVED, and other exceptions give NONE.
 */
package com.obrinex.app.sync;

import com.obrinex.core.auth.AuthenticationException;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.ServerException;
import com.obrinex.core.net.UnauthorizedException;

public class ExportRequestExceptionResolver extends ExportConflictResolver {
    private final EntitySchemaManager schemaManager;

    ExportRequestExceptionResolver(final Entity logRecord, final Exception exception, final EntitySchemaManager schemaManager) {
        super(logRecord, exception);
        this.schemaManager = schemaManager;
    }

    @Override
    ExportResolutionType doResolve() throws Exception {
        if (exception instanceof ServerException) {
            // Rethrown, so the failure leaves resolve() and reaches its caller; checked only
            // inside the ServerException branch.
            if (exception instanceof UnauthorizedException || exception instanceof AuthenticationException) {
                throw exception;
            }

            if (getExportOperation() == ExportLogOperation.DELETE){
                // если не удалось выгрузить удаление записи, то восстанавливуем ее
                new DataRecovery(schemaManager).restoreRecord(getModelName(), getRecordId());
                return ExportResolutionType.RESOLVED;
            }

            return ExportResolutionType.UNRESOLVED;
        }
        return ExportResolutionType.NONE;
    }
}
