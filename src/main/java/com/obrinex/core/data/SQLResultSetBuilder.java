package com.obrinex.core.data;

import com.obrinex.core.db.DBSelectResult;

/**
 * Builds a ResultSet from a database select result.
 * @param <T> ResultSet.
 */
public interface SQLResultSetBuilder<T extends ResultSet> {

    /**
     * Builds ResultSet.
     * @param result Query result set.
     * @return ResultSet
     * @throws Exception If result building failed.
     */
    T build(DBSelectResult result) throws Exception;
}
