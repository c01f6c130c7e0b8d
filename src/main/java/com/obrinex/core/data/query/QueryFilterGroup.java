/*
 * Composite filter that keeps named child filters in insertion order and joins them with a logical
 * operator, AND by default. Children can be single filters or other groups, so trees of any depth
 * can be built. Unnamed children get random UUID keys, and combineToGroup builds a group from
 * loose filters.
 */
package com.obrinex.core.data.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class QueryFilterGroup implements QueryFilter{

    private QueryLogicalOperatorType logicalOperation = QueryLogicalOperatorType.AND;
    private boolean isEnabled = true;
    private String rootSchemaName;
    /**
     * LinkedHashMap keeps insertion order; adding an existing name again replaces the filter but
     * keeps its position.
     */
    private Map<String, QueryFilter> items = new LinkedHashMap<>();

    public QueryFilterGroup(){
    }

    public QueryLogicalOperatorType getLogicalOperation(){
        return logicalOperation;
    }

    public void setLogicalOperation(QueryLogicalOperatorType operation){
        this.logicalOperation = operation;
    }

    public boolean isEnabled(){
        return isEnabled;
    }
    public void setEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }

    public String getRootSchemaName() {
        return rootSchemaName;
    }

    public void setRootSchemaName(String rootSchemaName) {
        this.rootSchemaName = rootSchemaName;
    }

    public Map<String, QueryFilter> getItems(){
        return items;
    }

    public QueryFilter getFilter(String name){
        return items.get(name);
    }

    /**
     * Stores the given map itself, so its iteration order and later changes apply to this group.
     */
    public void setItems(Map<String, QueryFilter> items) {
        this.items = items;
    }

    public QueryFilterGroup addFilter(String name, QueryFilter filter){
        items.put(name, filter);
        return this;
    }


    public QueryFilterGroup addFilter(QueryFilter filter){
        String key = UUID.randomUUID().toString();
        return addFilter(key, filter);
    }

    /**
     * Copies entries by reference under their own names, so a name already present is overwritten;
     * a null group is ignored.
     */
    public QueryFilterGroup addAllFilters(QueryFilterGroup filter){
        if (filter == null){
            return this;
        }

        for (Map.Entry<String, QueryFilter> f: filter.getItems().entrySet()){
            String name = f.getKey();
            QueryFilter item = f.getValue();
            addFilter(name, item);
        }
        return this;
    }

    public QueryFilterGroup removeFilter(String name){
        items.remove(name);
        return this;
    }

    /**
     * Skips nulls. With no non-null filter it returns null. With exactly one, it returns that
     * filter unchanged if it is a group, and wraps it otherwise. With two or more, it puts all of
     * them, groups included, into one new group under random keys. For example, (null, a, b)
     * yields a new group holding a then b.
     */
    public static QueryFilterGroup combineToGroup(QueryFilter... filters){
        if (filters == null){
            return null;
        }
        QueryFilterGroup filterGroup = null;
        QueryFilter singleFilter = null;
        for (QueryFilter filter : filters) {
            if (filter != null){
                if (filterGroup != null){
                    filterGroup.addFilter(filter);
                }else{
                    if (singleFilter != null){
                        filterGroup = new QueryFilterGroup();
                        filterGroup.addFilter(singleFilter);
                        filterGroup.addFilter(filter);
                    }
                    // Remembers the first filter; once the group is created on the second, every
                    // later filter takes the branch above.
                    singleFilter = filter;
                }
            }
        }
        if (filterGroup == null && singleFilter != null){
            if (singleFilter instanceof QueryFilterGroup){
                filterGroup = (QueryFilterGroup) singleFilter;
            } else {
                filterGroup = new QueryFilterGroup();
                filterGroup.addFilter(singleFilter);
            }
        }
        return filterGroup;
    }
}
