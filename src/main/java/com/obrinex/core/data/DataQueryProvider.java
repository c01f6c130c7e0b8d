package com.obrinex.core.data;

import com.obrinex.core.data.query.Query;
import com.obrinex.core.entity.EntitySchemaManager;

/**
 * An base class for data providers that allows to perform queries and execute them.
 * Used to avoid implementation quirks depend on specific source type.
 */
abstract class DataQueryProvider {
    /**
     * Subclasses cast this to the concrete query type they were created for, such as DeleteQuery
     * or BatchQuery.
     */
    protected final Query query;
    protected final EntitySchemaManager entitySchemaManager;

    DataQueryProvider(final Query query, final EntitySchemaManager entitySchemaManager) {
        this.query = query;
        this.entitySchemaManager = entitySchemaManager;
    }

    /**
     * Sent with every data service request made by the provider.
     */
    public String getQueryId() {
        return this.query.getQueryId();
    }
}
