package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.EntitySchemaManager;

/**
 * A factory for creating {@link DataQueryProvider} instances, depending on data source type.
 */
public abstract class DataQueryProviderFactory {
    /**
     * No constructor sets this, so it stays null until setEntitySchemaManager is called.
     */
    protected EntitySchemaManager entitySchemaManager;

    public EntitySchemaManager getEntitySchemaManager() {
        return entitySchemaManager;
    }

    public void setEntitySchemaManager(final EntitySchemaManager entitySchemaManager) {
        this.entitySchemaManager = entitySchemaManager;
    }

    /**
     * Creates query provider, which provides query execution by specific {@link DataSourceType source}.
     *
     * @return new instance of {@link DataQueryProvider}
     */
    public abstract BatchChangeQueryProvider createBatchChangeProvider(final BatchQuery query);

    /**
     * Creates a provider whose batch returns result sets, as opposed to the change counts returned
     * by the change provider.
     */
    public abstract BatchSelectQueryProvider createBatchSelectProvider(final BatchQuery query);

    /**
     * Delete, insert and update providers all share the asynchronous ChangeQueryProvider contract.
     */
    public abstract ChangeQueryProvider createDeleteProvider(final DeleteQuery deleteQuery);

    public abstract ChangeQueryProvider createInsertProvider(final InsertQuery insertQuery);

    public abstract SelectQueryProvider createSelectProvider(final SelectQuery selectQuery);

    public abstract ChangeQueryProvider createUpdateProvider(final UpdateQuery updateQuery);

    /**
     * Identifies the data source that this factory's providers query.
     */
    public abstract DataSourceType getDataSourceType();
}
