package com.obrinex.app.sync;

import com.obrinex.core.entity.Entity;
import com.obrinex.core.service.ServiceRequiredColumnsEmptyValuesException;

/**
 * This class checks if export exception type is "RequiredColumn"
 */
class ExportRequiredColumnConflictResolver extends ExportConflictResolver {
	/**
	 * Create an instance of <code>ExportRequiredColumnConflictResolver</code> class.
	 *
	 * @param logEntity Instance of export log record.
	 * @param exception Export exception.
	 */
	ExportRequiredColumnConflictResolver(Entity logEntity, Exception exception) {
		super(logEntity, exception);
	}

	@Override
	ExportResolutionType doResolve() {
		// A required-columns error is reported as UNRESOLVED, so the adapter logs it and keeps the
		// log entry; any other exception yields NONE.
		if (exception instanceof ServiceRequiredColumnsEmptyValuesException) {
			return ExportResolutionType.UNRESOLVED;
		} else {
			return ExportResolutionType.NONE;
		}
	}
}
