/*
 * Base JSON builder for entity queries: it emits only rootSchemaName, taken from the query's
 * entity name. Subclasses call super.build and add their own sections to the returned object.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.entity.EntitySchemaManager;

import org.json.JSONObject;

/**
 * DataServiceEntityQueryBuilder class provides building of Data service required JSON-object for entity queries.
 */
class DataServiceEntityQueryBuilder implements JSONBuilder {
    /**
     * Protected so that subclasses can cast it to their own query type.
     */
    protected EntityQuery query;
    protected EntitySchemaManager entitySchemaManager;

    protected DataServiceEntityQueryBuilder(final EntityQuery query, final EntitySchemaManager entitySchemaManager) {
        this.query = query;
        this.entitySchemaManager = entitySchemaManager;
    }

    @Override
    public JSONObject build() throws Exception {
        JSONObject result = new JSONObject();
        result.put("rootSchemaName", this.query.getEntityName());
        return result;
    }
}
