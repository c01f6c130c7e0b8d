package com.obrinex.core.data.query;

/**
 * Filter parameter expression
 */
public class QueryParameterExpression implements QueryExpression {
	/***
	 * Get the filter parameter
	 */
	public QueryParameter getParameter() {
		return parameter;
	}

	/***
	 * Set the parameter
	 * @param parameter filter parameter
	 * @return a reference to this expression
	 */
	public QueryParameterExpression setParameter(QueryParameter parameter) {
		this.parameter = parameter;
		return this;
	}

	private QueryParameter parameter;

	/**
	 * Set the parameter using a query parameter object
	 * @param parameter the query parameter
	 */
	public QueryParameterExpression(QueryParameter parameter) {
		this.setParameter(parameter);
	}

	/**
	 * Set a parameter by a value (an object)
	 * @param value a value of the query parameter
	 */
	public QueryParameterExpression(Object value) {
		// Always typed TEXT, e.g. an Integer 5 still gets TEXT. Pass a QueryParameter to set
		// another type. A QueryParameter argument picks the other constructor, because it is the
		// more specific overload.
		this.setParameter(new QueryParameter(value));
	}
}
