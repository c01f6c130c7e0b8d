/*
 * Describes one selected column: its expression, optional alias, sort direction, sort position and
 * visibility. Every constructor funnels into the expression constructor, with column paths wrapped
 * in a QueryColumnExpression, and each setter returns this so a column can be configured in one
 * chain.
 */
package com.obrinex.core.data.query;

public class QueryColumn {

    private String alias;
    private QueryOrderDirection orderDirection = QueryOrderDirection.NONE;
    /**
     * Starts at -1 until a position is set.
     */
    private int orderPosition = -1;
    private QueryExpression expression;
    /**
     * Boxed Boolean, so setVisible(null) is accepted and isVisible can then return null.
     */
    private Boolean isVisible = true;

    public QueryColumn(QueryExpression expression) {
        this.setExpression(expression);
    }

    public QueryColumn(QueryExpression expression, String alias) {
        this(expression);
        this.setAlias(alias);
    }

    public QueryColumn(String columnPath) {
        this(columnPath, null);
    }

    public QueryColumn(String columnPath, String alias) {
        this(new QueryColumnExpression(columnPath), alias);
    }

    public QueryColumn setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public QueryColumn setOrderDirection(QueryOrderDirection direction){
        this.orderDirection = direction;
        return this;
    }

    public QueryColumn setOrderPosition(int position){
        this.orderPosition = position;
        return this;
    }

    public QueryColumn setExpression(QueryExpression expression){
        this.expression = expression;
        return this;
    }

    public QueryColumn setVisible(Boolean visible){
        this.isVisible = visible;
        return this;
    }


    public String getAlias() {
        return alias;
    }

    public QueryOrderDirection getOrderDirection() {
        return orderDirection;
    }

    public int getOrderPosition() {
        return orderPosition;
    }

    public QueryExpression getExpression(){
        return expression;
    }

    public Boolean isVisible(){
        return isVisible;
    }
}
