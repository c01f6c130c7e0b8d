/*
 * Numeric codes for sort direction, including NONE as 0; a static HashMap maps each code back to
 * its constant.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

/**
 * Sort direction of the query results
 */
public enum QueryOrderDirection {
	NONE(0),
	ASC(1),
	DESC(2);

	private static HashMap<Integer, QueryOrderDirection> map = new HashMap<Integer, QueryOrderDirection>();
	private final int value;

	private QueryOrderDirection(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	static {
		for (QueryOrderDirection orderDirection : QueryOrderDirection.values()) {
			map.put(orderDirection.value, orderDirection);
		}
	}

	/**
	 * Returns null for codes outside 0 to 2.
	 */
	public static QueryOrderDirection valueOf(int i) {
		return map.get(i);
	}
}
