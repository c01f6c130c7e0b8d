/*
 * Holds the settings shared by single-condition filters: a left expression, a comparison type that
 * starts as EQUAL, an enabled flag and a date-trim flag. Each setter returns self(), typed as the
 * subclass T, so a chain of calls keeps the subclass type without casts.
 */
package com.obrinex.core.data.query;

public class BaseQueryFilter<T extends BaseQueryFilter<T>> implements QueryFilter {

    private QueryExpression leftExpression = null;
    private QueryComparisonType comparisonType = QueryComparisonType.EQUAL;
    private boolean isEnabled = true;
    private boolean trimDateTimeParameterToDate = false;

    public QueryExpression getLeftExpression(){
        return leftExpression;
    }

    public T setLeftExpression(QueryExpression expression) {
        leftExpression = expression;
        return self();
    }

    /**
     * Wraps the path in a QueryColumnExpression and delegates to the expression setter.
     */
    public T setLeftExpression(String columnPath){
        setLeftExpression(new QueryColumnExpression(columnPath));
        return self();
    }

    public QueryComparisonType getComparisonType() {
        return comparisonType;
    }

    public T setComparisonType(QueryComparisonType type) {
        this.comparisonType = type;
        return self();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public T setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        return self();
    }

    public boolean isTrimDateTimeParameterToDate() {
        return trimDateTimeParameterToDate;
    }

    public T setTrimDateTimeParameterToDate(boolean trimDateTimeParameterToDate) {
        this.trimDateTimeParameterToDate = trimDateTimeParameterToDate;
        return self();
    }

    /**
     * Unchecked cast that is correct only when a subclass passes itself as T, as
     * QueryCompareFilter does.
     */
    protected final T self() {
        return (T) this;
    }
}
