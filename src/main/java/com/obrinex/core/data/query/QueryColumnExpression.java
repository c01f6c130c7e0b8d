/*
 * Expression that refers to a schema column by its path; the serializer writes it as expression
 * type 0 together with the path.
 */
package com.obrinex.core.data.query;

public class QueryColumnExpression implements QueryExpression {

    private String columnPath;

    public QueryColumnExpression(String columnPath) {
        this.setColumnPath(columnPath);
    }

    public String getColumnPath() {
        return columnPath;
    }

    public void setColumnPath(String columnPath) {
        this.columnPath = columnPath;
    }
}
