/*
 * Lists the query kinds: select, the three change operations, and BATCH for queries sent together
 * in one request.
 */
package com.obrinex.core.data;

public enum DataQueryType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    BATCH
}
