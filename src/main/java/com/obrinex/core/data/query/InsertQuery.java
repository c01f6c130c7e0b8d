/*
 * Builds an insert for one entity by mapping column names to value expressions held in a
 * QueryColumnValues; the chained put and remove methods write straight through to that holder.
 */
package com.obrinex.core.data.query;

import com.obrinex.core.data.DataValueType;

import java.util.HashMap;
import java.util.Map;

public class InsertQuery extends EntityQuery {


    private QueryColumnValues columnValues = new QueryColumnValues();

    public InsertQuery(String entityName) {
        super(entityName);
    }

    public InsertQuery putParameterValue(String columnName, Object value) {
        columnValues.putParameterValue(columnName, value);
        return this;
    }

    public InsertQuery putParameterValue(String columnName, Object value, DataValueType dataValueType) {
        columnValues.putParameterValue(columnName, value, dataValueType);
        return this;
    }

    public InsertQuery putValue(String columnName, QueryExpression value) {
        columnValues.put(columnName, value);
        return this;
    }

    public InsertQuery removeValue(String columnName) {
        columnValues.remove(columnName);
        return this;
    }

    public QueryExpression getValue(String columnName) {
        return columnValues.get(columnName);
    }

    /**
     * Returns null when the column is absent, when it holds a non-parameter expression, or when
     * its parameter value is null.
     */
    public Object getParameterValue(String columnName) {
        return columnValues.getParameterValue(columnName);
    }

    public QueryColumnValues getColumnValues() {
        return columnValues;
    }

    /**
     * Replaces the holder, so later puts and reads go to the given object.
     */
    public void setColumnValues(QueryColumnValues columnValues){
        this.columnValues = columnValues;
    }


    /**
     * Collects only parameter-backed columns with their raw values and skips column or other
     * expressions. For example, a mapped to parameter 5 and b mapped to column "X" gives {a=5}.
     * The HashMap has no set order.
     */
    public Map<String, Object> getColumnValuesMap(){
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, QueryExpression> column: columnValues.entrySet()){
            if (column.getValue() instanceof QueryParameterExpression){
                Object value = ((QueryParameterExpression) column.getValue()).getParameter().getValue();
                values.put(column.getKey(), value);
            }
        }
        return values;
    }
}
