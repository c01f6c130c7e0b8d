package com.obrinex.core.data.query;

import org.json.JSONObject;

/**
 * A column-path expression with an aggregation and optional sub-filters. The sub-filters are kept
 * as ready-made JSON, not as filter objects.
 */
public class SubQueryExpression implements QueryExpression {
    /**
     * Only functionType has a default. aggregationType takes whatever the constructor is given,
     * including null.
     */
    private QueryFunctionType functionType = QueryFunctionType.NONE;
    private QueryAggregationType aggregationType;
    private String columnPath;
    /**
     * Kept by reference and null until set, so later edits to the passed JSONObject show up here.
     */
    private JSONObject subFilters;

    /**
     * Initialize an object of the expression
     *
     * @param columnPath      Set column path to the object of the expression
     * @param aggregationType Set an aggregation function in an expression
     */
    public SubQueryExpression(String columnPath, QueryAggregationType aggregationType) {
        // Both values go through the chaining setters. Their return values are not needed in a
        // constructor.
        this.setColumnPath(columnPath);
        this.setAggregationType(aggregationType);
    }


    /**
     * @return an aggregation function in an expression
     */
    public QueryAggregationType getAggregationType() {
        return aggregationType;
    }

    /**
     * Set an aggregation function in an expression
     *
     * @param aggregationType an aggregation function
     * @return the initialized object of the expression
     */
    public SubQueryExpression setAggregationType(QueryAggregationType aggregationType) {
        this.aggregationType = aggregationType;
        return this;
    }

    /**
     * @return Get a type of the function in an expression
     */
    public QueryFunctionType getFunctionType() {
        return functionType;
    }

    /**
     * Set a type of the function in an expression
     *
     * @param functionType a type of the function
     * @return the initialized object of the expression
     */
    public SubQueryExpression setFunctionType(QueryFunctionType functionType) {
        this.functionType = functionType;
        return this;
    }

    /**
     * @return a column path used in an expression
     */
    public String getColumnPath() {
        return columnPath;
    }

    /**
     * Set column path to the object of the expression
     *
     * @param columnPath the path of the object in the format "Contact/Id" format where "Contact" is the root schema name
     * @return the initialized object of the expression
     */
    public SubQueryExpression setColumnPath(String columnPath) {
        // Stored without checking the path format described above.
        this.columnPath = columnPath;
        return this;
    }

    /**
     * @return sub queries of filters used in an expression
     */
    public JSONObject getSubFilters() {
        return subFilters;
    }

    /**
     * Set a sub query of filters used in an expression
     *
     * @param subFilters used in the filters
     * @return the initialized object of the expression
     */
    public SubQueryExpression setSubFilters(JSONObject subFilters) {
        this.subFilters = subFilters;
        return this;
    }
}
