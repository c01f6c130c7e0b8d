/*
 * Numeric codes for function kinds, with a HashMap filled at class load so a code maps back to its
 * constant.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;
import java.util.Map;

public enum QueryFunctionType {
	NONE(0),
	MACROS(1),
	AGGREGATION(2),
	DATE_PART(3),
	LENGTH(4);
	private static Map<Integer, QueryFunctionType> map = new HashMap<Integer, QueryFunctionType>();
	private final int value;
	private QueryFunctionType(int value){this.value=value;}
	public int getValue() { return value;}
	static {
		for (QueryFunctionType queryFunctionType : QueryFunctionType.values()) {
			map.put(queryFunctionType.value, queryFunctionType);
		}
	}
	/**
	 * Overloads the built-in name lookup; an unknown code such as 5 yields null.
	 */
	public static QueryFunctionType valueOf(int i) {
		return map.get(i);
	}
}
