/*
 * Runs a DeleteQuery against the local database: execute renders the SQL with a new
 * SQLDeleteQueryBuilder and returns the Long from DBEngineManager's executeChange.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.EntitySchemaManager;

class SQLDeleteQueryProvider extends ChangeQueryProvider {

    SQLDeleteQueryProvider(DeleteQuery query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    private String getSqlQuery() {
        return new SQLDeleteQueryBuilder(
                (DeleteQuery) this.query,
                this.entitySchemaManager).build();
    }

    @Override
    public Long execute() throws Exception {
        return DBEngineManager.getInstance().executeChange(this.getSqlQuery());
    }
}
