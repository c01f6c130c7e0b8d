/*
 * Runs an update query by building its SQL fresh on each execute call and passing it to
 * DBEngineManager's executeChange, returning the Long it gives back.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.EntitySchemaManager;

class SQLUpdateQueryProvider extends ChangeQueryProvider {
    SQLUpdateQueryProvider(UpdateQuery query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    private String getSqlQuery(){
        return new SQLUpdateQueryBuilder((UpdateQuery) query, entitySchemaManager).build();
    }

    @Override
    public Long execute() throws Exception {
        return DBEngineManager.getInstance().executeChange(getSqlQuery());
    }
}
