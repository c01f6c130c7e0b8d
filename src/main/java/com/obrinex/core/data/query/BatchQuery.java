/*
 * Groups several entity queries into one query; the caller's list is stored as is, so later
 * changes to that list show through getQueries.
 */
package com.obrinex.core.data.query;

import java.util.List;

public class BatchQuery extends Query {

    private List<EntityQuery> queries;

    public BatchQuery(List<EntityQuery> queries){
        this.queries = queries;
    }

    public List<EntityQuery> getQueries() {
        return queries;
    }
}
