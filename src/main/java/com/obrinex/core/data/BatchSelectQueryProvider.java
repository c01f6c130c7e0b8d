/*
 * Base for providers that run a batch of select queries synchronously and return a list of result
 * sets typed by the class the caller passes in; the constructor is package-private.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.List;

public abstract class BatchSelectQueryProvider extends DataQueryProvider {
    BatchSelectQueryProvider(final Query query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    public abstract <T extends ResultSet> List<T> execute(final Class<T> resultClass) throws Exception;
}
