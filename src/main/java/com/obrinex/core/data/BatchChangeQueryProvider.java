/*
 * Base for providers that run a batch of change queries synchronously and return a list of Long
 * results; the package-private constructor limits subclasses to this package.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.List;

public abstract class BatchChangeQueryProvider extends DataQueryProvider {
    BatchChangeQueryProvider(final Query query, final EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    public abstract List<Long> execute() throws Exception;
}
