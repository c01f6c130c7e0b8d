/*
 * Maps column names to value expressions in a HashMap. Plain values are wrapped in a
 * QueryParameterExpression, and putting the same name twice keeps only the last expression.
 */
package com.obrinex.core.data.query;

import com.obrinex.core.data.DataValueType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryColumnValues {
    private Map<String, QueryExpression> items = new HashMap<>();

    /**
     * Builds the parameter with an explicit data type, unlike the two-argument form, which leaves
     * typing to QueryParameterExpression.
     */
    public QueryColumnValues putParameterValue(String columnName, Object value, DataValueType dataValueType) {
        QueryParameter queryParameter = new QueryParameter(value, dataValueType);
        QueryExpression expression = new QueryParameterExpression(queryParameter);
        items.put(columnName, expression);
        return this;
    }

    public QueryColumnValues putParameterValue(String columnName, Object value) {
        QueryExpression expression = new QueryParameterExpression(value);
        items.put(columnName, expression);
        return this;
    }

    public QueryColumnValues put(String columnName, QueryExpression value) {
        items.put(columnName, value);
        return this;
    }

    public QueryExpression get(String name) {
        return items.get(name);
    }

    /**
     * Returns null when the name is missing or maps to a non-parameter expression.
     */
    public Object getParameterValue(String name) {
        QueryExpression expression = get(name);
        if (!(expression instanceof QueryParameterExpression)) {
            return null;
        }
        return ((QueryParameterExpression) expression).getParameter().getValue();
    }

    public void remove(String name) {
        items.remove(name);
    }

    /**
     * Returns the live entry view, so edits through it change this holder.
     */
    public Set<Map.Entry<String, QueryExpression>> entrySet() {
        return items.entrySet();
    }
}
