package com.obrinex.app.sync;

import com.obrinex.core.entity.Entity;
import com.obrinex.core.service.ServiceSecurityException;

/**
 * This class checks if export exception type is "Security"
 */
class ExportSecurityConflictResolver extends ExportConflictResolver {
	/**
	 * Create an instance of <code>ExportSecurityConflictResolver</code> class.
	 *
	 * @param logEntity Instance of export log record.
	 * @param exception Export exception.
	 */
	ExportSecurityConflictResolver(Entity logEntity, Exception exception) {
		super(logEntity, exception);
	}

	@Override
	ExportResolutionType doResolve() {
		// Security errors are never retried. UNRESOLVED makes the adapter log the error and skip
		// the record, keeping its log entry.
		if (exception instanceof ServiceSecurityException) {
			return ExportResolutionType.UNRESOLVED;
		} else {
			return ExportResolutionType.NONE;
		}
	}
}
