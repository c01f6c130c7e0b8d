/*
 * Range filter holding the inherited left expression and two bound expressions; the bound setters
 * return this for chaining.
 */
package com.obrinex.core.data.query;

public class QueryBetweenFilter extends BaseQueryFilter<QueryBetweenFilter> {

    private QueryExpression rightLessExpression = null;
    private QueryExpression rightGreaterExpression = null;

    /**
     * Always reports BETWEEN, so a value passed to setComparisonType is stored but never seen
     * through this getter.
     */
    @Override
    public QueryComparisonType getComparisonType(){
        return QueryComparisonType.BETWEEN;
    }

    public QueryExpression getRightLessExpression() {
        return rightLessExpression;
    }

    public QueryBetweenFilter setRightLessExpression(QueryExpression expression) {
        this.rightLessExpression = expression;
        return this;
    }

    public QueryExpression getRightGreaterExpression() {
        return rightGreaterExpression;
    }

    public QueryBetweenFilter setRightGreaterExpression(QueryExpression expression) {
        this.rightGreaterExpression = expression;
        return this;
    }
}
