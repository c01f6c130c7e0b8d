/*
 * Supplies SQL-backed providers for the LOCAL data source. Each select, insert, update, delete and
 * batch-change query gets the matching SQL provider, built with the inherited entitySchemaManager.
 * Batch selects have no provider here.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;

public class SQLProviderFactory extends DataQueryProviderFactory {

    @Override
    public SelectQueryProvider createSelectProvider(SelectQuery query) {
        return new SQLSelectQueryProvider(query, this.entitySchemaManager);
    }

    @Override
    public ChangeQueryProvider createInsertProvider(InsertQuery query) {
        return new SQLInsertQueryProvider(query, this.entitySchemaManager);
    }

    @Override
    public ChangeQueryProvider createUpdateProvider(UpdateQuery query) {
        return new SQLUpdateQueryProvider(query, this.entitySchemaManager);
    }

    @Override
    public ChangeQueryProvider createDeleteProvider(DeleteQuery query) {
        return new SQLDeleteQueryProvider(query, this.entitySchemaManager);
    }

    @Override
    public BatchChangeQueryProvider createBatchChangeProvider(BatchQuery query) {
        return new SQLBatchChangeQueryProvider(query, this.entitySchemaManager);
    }

    @Override
    public DataSourceType getDataSourceType() {
        return DataSourceType.LOCAL;
    }

    @Override
    public BatchSelectQueryProvider createBatchSelectProvider(BatchQuery query) {
        // Returns null, so callers asking for a batch select provider from this factory get no
        // provider and must check for it.
        return null;
    }
}
