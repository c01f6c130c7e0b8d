package com.obrinex.core.data.query;

/**
 * A filter that checks if the left expression is null
 */
public class QueryIsNullFilter extends BaseQueryFilter<QueryIsNullFilter> {
	protected QueryComparisonType comparisonType;
	/**
	 * Defaults to true, so the constructors without an isNull argument build an IS NULL check.
	 */
	private boolean isNull = true;

	/**
	 * Default constructor
	 */
	public QueryIsNullFilter() {
		super();
	}

	/**
	 * @param leftExpression Create a filter for the left expression
	 */
	public QueryIsNullFilter(QueryExpression leftExpression) {
		super();
		this.setLeftExpression(leftExpression);
	}

	/**
	 * @param leftExpression Create a filter for the left expression
	 * @param isNull         Initialize the type of the comparison
	 */
	public QueryIsNullFilter(QueryExpression leftExpression, boolean isNull) {
		// Without an explicit super(), Java still runs the base no-argument constructor first.
		this.setLeftExpression(leftExpression);
		this.setNull(isNull);
	}

	/**
	 * @param leftExpressionColumn A column of the left expression of the filter
	 * @param isNull               Initialize the type of comparison
	 */
	public QueryIsNullFilter(String leftExpressionColumn, boolean isNull) {
		this(new QueryColumnExpression(leftExpressionColumn), isNull);
	}

	/**
	 * @param leftExpressionColumn A column of the left expression of the filter
	 */
	public QueryIsNullFilter(String leftExpressionColumn) {
		this(new QueryColumnExpression(leftExpressionColumn));
	}

	/**
	 * Returns whether this filter checks for null (otherwise for not null)
	 */
	public boolean isNull() {
		return isNull;
	}

	/**
	 * Set the type of a filter operation
	 *
	 * @param isNull a type of a filter operation
	 * @return a reference to this filter
	 */
	public QueryIsNullFilter setNull(boolean isNull) {
		this.isNull = isNull;
		return this;
	}

	/**
	 * Returns a type of a comparison of the filter
	 */
	@Override
	public QueryComparisonType getComparisonType() {
		// Derived from isNull on every call, so setNull(false) switches this to IS_NOT_NULL. The
		// serializer writes this value and the isNull flag side by side.
		return isNull ? QueryComparisonType.IS_NULL : QueryComparisonType.IS_NOT_NULL;
	}
}
