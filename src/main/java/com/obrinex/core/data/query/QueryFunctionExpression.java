package com.obrinex.core.data.query;

/**
 * An expression that contains a function
 */
public class QueryFunctionExpression implements QueryExpression {
	/**
	 * Every type field starts as NONE, so its getter returns null only after a setter has been
	 * given null. The argument starts as null.
	 */
	private QueryFunctionType functionType = QueryFunctionType.NONE;
	private QueryMacrosType macrosType = QueryMacrosType.NONE;
	private QueryAggregationType aggregationType = QueryAggregationType.NONE;
	private QueryAggregationEvalType aggregationEvalType = QueryAggregationEvalType.NONE;
	private QueryDatePartType datePartType = QueryDatePartType.NONE;
	private QueryExpression functionArgument;

	/**
	 * Default constructor
	 */
	public QueryFunctionExpression() {
	}

	/**
	 * @param functionType Set a type of the function in the expression
	 */
	public QueryFunctionExpression(QueryFunctionType functionType) {
		// Uses the setter, which returns this; the constructor ignores the return value.
		this.setFunctionType(functionType);
	}

	/**
	 * @param functionType Set a type of the function in the expression
	 * @param argument     Set the function argument
	 */
	public QueryFunctionExpression(QueryFunctionType functionType, QueryExpression argument) {
		// Sets the type first through the one-argument constructor, then the argument.
		this(functionType);
		this.setFunctionArgument(argument);
	}

	/**
	 * Set a column path as the function argument
	 *
	 * @param columnPath a path of the column used as the function argument
	 * @return a reference to this expression
	 */
	public QueryFunctionExpression setColumnPath(String columnPath) {
		// Replaces any argument set before, including a non-column one. It does the same as
		// setFunctionArgument(String) but is named for chaining, e.g. new
		// QueryFunctionExpression(QueryFunctionType.LENGTH).setColumnPath("Name").
		setFunctionArgument(new QueryColumnExpression(columnPath));
		return this;
	}

	/**
	 * @return a type of the function in the expression
	 */

	public QueryFunctionType getFunctionType() {
		return functionType;
	}

	/**
	 * Set a function type in an expression
	 *
	 * @param item a value of function type
	 * @return a reference to this expression
	 */

	public QueryFunctionExpression setFunctionType(QueryFunctionType item) {
		functionType = item;
		return this;
	}

	/**
	 * @return a value of the macros type that was used in an expression
	 */

	public QueryMacrosType getMacrosType() {
		return macrosType;
	}

	/**
	 * Set a macros type in an expression
	 *
	 * @param item a macros type
	 * @return a reference to this expression
	 */

	public QueryFunctionExpression setMacrosType(QueryMacrosType item) {
		macrosType = item;
		return this;
	}

	/**
	 * @return a value of an aggregation function that was used in an expression
	 */

	public QueryAggregationType getAggregationType() {
		return aggregationType;
	}

	/**
	 * Set an aggregation function value in an expression
	 *
	 * @param item an aggregation type
	 * @return a reference to this expression
	 */

	public QueryFunctionExpression setAggregationType(QueryAggregationType item) {
		aggregationType = item;
		return this;
	}

	/**
	 * @return a value of a type of evaluation of an aggregation function that was used in an expression
	 */

	public QueryAggregationEvalType getAggregationEvalType() {
		return aggregationEvalType;
	}

	/**
	 * Set an aggregation evaluation type in an expression
	 *
	 * @param item an aggregation evaluation type
	 * @return a reference to this expression
	 */

	public QueryFunctionExpression setAggregationEvalType(QueryAggregationEvalType item) {
		aggregationEvalType = item;
		return this;
	}

	/**
	 * @return a type of date part in 'getDatePart' function
	 */

	public QueryDatePartType getDatePartType() {
		return datePartType;
	}

	/**
	 * Set a type of date part
	 *
	 * @param item a date part type
	 * @return a reference to this expression
	 */

	public QueryFunctionExpression setDatePartType(QueryDatePartType item) {
		datePartType = item;
		return this;
	}

	/**
	 * @return an argument of the function in an expression
	 */

	public QueryExpression getFunctionArgument() {
		return functionArgument;
	}

	/**
	 * Set an argument of the function in an expression
	 *
	 * @param functionArgument an argument of the function
	 * @return a reference to this expression
	 */
	public QueryFunctionExpression setFunctionArgument(QueryExpression functionArgument) {
		// Stores the expression as given, including null. The later setter call wins.
		this.functionArgument = functionArgument;
		return this;
	}

	/**
	 * Set a path of the column that is used as a function argument in a query
	 *
	 * @param expressionColumnPath a path of the column to the object  in the format "Contact/Id" format where "Contact" is the root schema name
	 * @return an object of the expression that contains a function
	 */
	public QueryFunctionExpression setFunctionArgument(String expressionColumnPath) {
		// Wraps the path in a QueryColumnExpression, so the stored argument is always a column
		// expression.
		this.setFunctionArgument(new QueryColumnExpression(expressionColumnPath));
		return this;
	}
}
