/*
 * Adds a filter group and a separate JSON filter object to an entity query. The group is created
 * lazily on the first add, and every setter returns self() typed as T so calls can be chained.
 */
package com.obrinex.core.data.query;

import java.util.UUID;

import org.json.JSONObject;

public class FilterableQuery<T extends FilterableQuery> extends EntityQuery {

    private JSONObject jsonFilters = null;
    private QueryFilterGroup filters = null;

    public FilterableQuery(String entityName) {
        super(entityName);
    }

    public JSONObject getJsonFilters() {
        return jsonFilters;
    }

    public T setJsonFilters(JSONObject jsonFilters) {
        this.jsonFilters = jsonFilters;
        return self();
    }

    public QueryFilterGroup getFilters() {
        return filters;
    }

    /**
     * A group replaces the current filters outright; any other filter clears them and is wrapped
     * in a new group under a random key; null just clears them.
     */
    public T setFilters(QueryFilter value) {
        if (value instanceof QueryFilterGroup) {
            filters = (QueryFilterGroup) value;
        } else {
            filters = null;
            if (value != null) {
                addFilter(value);
            }
        }
        return self();
    }

    public T addAllFilters(QueryFilterGroup filter){
        if (filters==null){
            filters = new QueryFilterGroup();
        }
        filters.addAllFilters(filter);
        return self();
    }

    public T addFilter(String name, QueryFilter filter){
        if (filters==null){
            filters = new QueryFilterGroup();
        }
        filters.addFilter(name, filter);
        return self();
    }

    public T addFilter(QueryFilter filter){
        return addFilter(UUID.randomUUID().toString(), filter);
    }

    protected final T self() {
        return (T) this;
    }
}
