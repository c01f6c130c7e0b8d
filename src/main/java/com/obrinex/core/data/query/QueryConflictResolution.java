/*
 * Conflict handling choices for entity queries, where NONE is the default.
 */
package com.obrinex.core.data.query;

public enum QueryConflictResolution {
    NONE,
    IGNORE,
    REPLACE
}
