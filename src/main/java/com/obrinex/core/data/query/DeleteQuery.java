/*
 * Delete query for one entity, using the filters and fluent setters of FilterableQuery.
 */
package com.obrinex.core.data.query;

public class DeleteQuery extends FilterableQuery<DeleteQuery> {

    public DeleteQuery(String entityName) {
        super(entityName);
    }
}
