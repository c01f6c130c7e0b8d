/*
 * Binary comparison filter: the inherited left expression is compared to a right expression, and
 * plain values on the right are wrapped as parameters.
 */
package com.obrinex.core.data.query;

public class QueryCompareFilter extends BaseQueryFilter<QueryCompareFilter> {

    private QueryExpression rightExpression = null;

    public QueryCompareFilter() {
    }

    public QueryCompareFilter(QueryExpression leftExpression, QueryExpression rightExpression) {
        setLeftExpression(leftExpression);
        setRightExpression(rightExpression);
    }

    public QueryCompareFilter(QueryExpression leftExpression, String rightValue) {
        setLeftExpression(leftExpression);
        setRightExpression(rightValue);
    }

    public QueryCompareFilter(String leftColumnPath, QueryExpression rightExpression) {
        setLeftExpression(leftColumnPath);
        setRightExpression(rightExpression);
    }

    /**
     * A QueryExpression argument picks the more specific constructor above, so only non-expression
     * values reach this one and get wrapped.
     */
    public QueryCompareFilter(String leftColumnPath, Object rightValue) {
        setLeftExpression(leftColumnPath);
        setRightExpression(rightValue);
    }

    public QueryExpression getRightExpression() {
        return rightExpression;
    }

    public QueryCompareFilter setRightExpression(QueryExpression expression) {
        rightExpression = expression;
        return this;
    }

    /**
     * Chosen when the argument's static type is not QueryExpression; an expression passed as
     * Object is therefore wrapped as a parameter value.
     */
    public QueryCompareFilter setRightExpression(Object value) {
        rightExpression = new QueryParameterExpression(value);
        return this;
    }
}
