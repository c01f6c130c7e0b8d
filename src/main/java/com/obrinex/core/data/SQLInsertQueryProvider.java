/*
 * Runs an InsertQuery locally: execute renders it with SQLInsertQueryBuilder, which uses no
 * schema, and returns the Long from DBEngineManager's executeChange.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.EntitySchemaManager;

class SQLInsertQueryProvider extends ChangeQueryProvider {

    SQLInsertQueryProvider(InsertQuery query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    private String getSqlQuery() {
        return new SQLInsertQueryBuilder((InsertQuery) this.query).build();
    }

    @Override
    public Long execute() throws Exception {
        return DBEngineManager.getInstance().executeChange(this.getSqlQuery());
    }
}
