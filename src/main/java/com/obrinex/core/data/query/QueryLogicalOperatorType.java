/*
 * Numeric codes for how a group combines its filters, written by the serializer as
 * "logicalOperation"; a static HashMap maps each code back to its constant.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

/**
 * Logical operators that combine filters of a group
 */
public enum QueryLogicalOperatorType {
	AND(0),
	OR(1);
	private static HashMap<Integer, QueryLogicalOperatorType> map = new HashMap<Integer, QueryLogicalOperatorType>();
	private final int value;
	private QueryLogicalOperatorType(int value){this.value=value;}
	public int getValue() { return value;}
	static {
		for (QueryLogicalOperatorType logicalOperatorType : QueryLogicalOperatorType.values()) {
			map.put(logicalOperatorType.value, logicalOperatorType);
		}
	}
	/**
	 * Gives null for codes other than 0 and 1.
	 */
	public static QueryLogicalOperatorType valueOf(int i) {
		return map.get(i);
	}
}
