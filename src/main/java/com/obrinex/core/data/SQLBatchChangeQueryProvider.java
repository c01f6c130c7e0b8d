/*
 * Turns each entry of a batch of change queries into one SQL statement and passes the whole list
 * to the database engine to run as a batch, returning the engine's results. Statements keep the
 * order of the queries in the batch. Delete and update builders receive the entity schema manager,
 * while the insert builder is built from the query alone. A select or any other query type stops
 * the batch while statements are still being built.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.List;

public class SQLBatchChangeQueryProvider extends BatchChangeQueryProvider {

    SQLBatchChangeQueryProvider(BatchQuery query, EntitySchemaManager entitySchemaManager) {
        super(query, entitySchemaManager);
    }

    @Override
    public List<Long> execute() throws Exception {
        List<String> statements = new ArrayList<>();
        // The query field is cast to BatchQuery; its entries are visited in order and each yields
        // one statement.
        for (EntityQuery entityQuery : ((BatchQuery) query).getQueries()) {
            String sql;
            if (entityQuery instanceof DeleteQuery) {
                DeleteQuery deleteQuery = (DeleteQuery) entityQuery;
                sql = new SQLDeleteQueryBuilder(deleteQuery, entitySchemaManager).build();
            } else if (entityQuery instanceof InsertQuery) {
                InsertQuery insertQuery = (InsertQuery) entityQuery;
                sql = new SQLInsertQueryBuilder(insertQuery).build();
            } else if (entityQuery instanceof UpdateQuery) {
                UpdateQuery updateQuery = (UpdateQuery) entityQuery;
                sql = new SQLUpdateQueryBuilder(updateQuery, entitySchemaManager).build();
            } else {
                // Thrown before the engine is called, so no statement of the batch runs.
                throw new UnsupportedOperationException("Such query  " + "\"" + entityQuery.getClass().getCanonicalName() + "\"" + " are not supported in batch");
            }
            statements.add(sql);
        }
        // All statements go to the engine in one call; the returned list is passed back unchanged.
        return DBEngineManager.getInstance().executeBatchChange(statements);
    }
}
