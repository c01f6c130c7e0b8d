/*
 * Filter carrying an optional group of subfilters alongside the inherited left expression.
 */
package com.obrinex.core.data.query;

public class QueryExistsFilter extends BaseQueryFilter<QueryExistsFilter> {

    private QueryFilterGroup subFilters = null;

    /**
     * Selects EXISTS; NOT_EXISTS can be set afterwards through the inherited setter.
     */
    public QueryExistsFilter(){
        setComparisonType(QueryComparisonType.EXISTS);
    }

    public QueryExistsFilter(QueryExpression expression){
        setLeftExpression(expression);
    }

    public QueryFilterGroup getSubFilters() {
        return subFilters;
    }

    public QueryExistsFilter setSubFilters(QueryFilterGroup filter) {
        subFilters = filter;
        return this;
    }
}
