/*
 * Numeric codes for filter kinds, which the serializer writes as "filterType"; a static block
 * fills a SparseArray so codes map back to constants.
 */
package com.obrinex.core.data.query;

import android.util.SparseArray;

/**
 * Types of filters
 */
public enum QueryFilterType {
	NONE(0),
	COMPARE(1),
	IS_NULL(2),
	BETWEEN(3),
	IN(4),
	EXISTS(5),
	FILTER_GROUP(6);
	private static SparseArray<QueryFilterType> map = new SparseArray<QueryFilterType>();
	private final int value;
	private QueryFilterType(int value){this.value=value;}
	public int getValue() { return value;}
	static {
		for (QueryFilterType queryFilterType : QueryFilterType.values()) {
			map.put(queryFilterType.value, queryFilterType);
		}
	}
	/**
	 * Returns null for any code without a constant, such as 7.
	 */
	public static QueryFilterType valueOf(int i) {
		return map.get(i);
	}
}
