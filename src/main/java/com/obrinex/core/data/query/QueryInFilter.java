package com.obrinex.core.data.query;

import java.util.List;

/**
 * Filter that checks if the left expression is in one of the right expressions
 */
public class QueryInFilter extends BaseQueryFilter<QueryInFilter> {
	/**
	 * @return the list of right expressions
	 */
	public List<QueryParameterExpression> getRightExpressions() {
		return rightExpressions;
	}

	/**
	 * @param rightExpressions the list of right expressions
	 * @return a reference to this filter
	 */
	public QueryInFilter setRightExpressions(List<QueryParameterExpression> rightExpressions) {
		this.rightExpressions = rightExpressions;
		return this;
	}

	/**
	 * Starts as null and must be set before serialization, which iterates it. The setter keeps the
	 * caller's list itself, so later changes to that list show up in this filter.
	 */
	private List<QueryParameterExpression> rightExpressions = null;
}
