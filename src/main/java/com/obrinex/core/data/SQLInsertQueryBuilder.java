/*
 * Builds an INSERT statement for the query's entity table. It delegates to SQLiteQueryBuilder with
 * the query's column-value map and a conflict clause chosen from the query's conflict resolution.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.db.SQLiteQueryBuilder;

public class SQLInsertQueryBuilder {
    private InsertQuery query;

    public SQLInsertQueryBuilder(InsertQuery query) {
        this.query = query;
    }

    public String build(){
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(query.getEntityName());

        // Stays null for any resolution other than IGNORE or REPLACE, and is passed to buildInsert
        // as null.
        String conflictResolution = null;
        switch (query.getConflictResolution()){
            case IGNORE:
                conflictResolution = SQLiteQueryBuilder.CONFLICT_IGNORE_STATEMENT;
                break;
            case REPLACE:
                conflictResolution = SQLiteQueryBuilder.CONFLICT_REPLACE_STATEMENT;
                break;
        }
        return builder.buildInsert(query.getColumnValuesMap(), conflictResolution);
    }
}
