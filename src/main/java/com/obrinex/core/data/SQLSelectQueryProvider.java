/*
 * Runs a select query through the DBEngineManager singleton. The requested class picks the
 * result-set builder, and the SQL is rebuilt from the query on every execute call.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.EntitySchemaManager;

class SQLSelectQueryProvider extends SelectQueryProvider {
    SQLSelectQueryProvider(SelectQuery query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    private String getSqlQuery() {
        SQLSelectQueryBuilder builder = new SQLSelectQueryBuilder((SelectQuery) query, entitySchemaManager);
        builder.build();
        return builder.getSqlString();
    }

    @Override
    public <T extends ResultSet> T execute(Class<T> type) throws Exception {
        SQLResultSetBuilder resultSetBuilder;
        // Compares exact classes, so a subclass of either supported type leads to
        // UnsupportedOperationException.
        if (type == EntityResultSet.class)
            resultSetBuilder = new SQLEntityResultSetBuilder(entitySchemaManager, (SelectQuery) query);
        else if (type == JSONResultSet.class)
            resultSetBuilder = new SQLJSONResultSetBuilder();
        else
            throw new UnsupportedOperationException("There is no SQLResultSetBuilder for type \"" + type.getName() + "\"");

        // The unchecked cast assumes the engine returns the type that matches the chosen builder.
        return (T) DBEngineManager.getInstance().executeSelect(getSqlQuery(), resultSetBuilder);
    }
}
