package com.obrinex.core.data;

/**
 * Receives the result set of an asynchronous select on a pool thread. Failures go to onFailure.
 */
public abstract class SelectQueryHandler<T extends ResultSet> extends QueryHandler {
    /**
     * Executes when data selection successfully completed.
     */
    public abstract void onSuccess(T resultSet);
}
