/*
 * Builds the JSON body of a data service delete request: the base builder supplies the root schema
 * name, and this class adds the filters taken from the delete query.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.entity.EntitySchemaManager;

import org.json.JSONObject;

/**
 * DataServiceDeleteBuilder class provides building of Data service required JSON-object for delete query.
 */
class DataServiceDeleteBuilder extends DataServiceEntityQueryBuilder {
    public DataServiceDeleteBuilder(final DeleteQuery deleteQuery, final EntitySchemaManager entitySchemaManager) {
        super(deleteQuery, entitySchemaManager);
    }


    @Override
    public JSONObject build() throws Exception {
        // Starting from the base result keeps rootSchemaName in the same object as the filters.
        JSONObject json = super.build();

        // The cast holds because the only constructor takes a DeleteQuery.
        DeleteQuery deleteQuery = (DeleteQuery) this.query;
        json.put("filters", DataServiceQueryBuilder.getFilters(deleteQuery));

        return json;
    }
}
