/*
 * Outcomes a resolver can report for one failed exported log record.
 */
package com.obrinex.app.sync;

public enum ExportResolutionType {
	RESOLVED, EXPORT_REQUIRED, UNRESOLVED, RELATED, NONE
}
