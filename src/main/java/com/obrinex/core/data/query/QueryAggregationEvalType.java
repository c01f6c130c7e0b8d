/*
 * Aggregation evaluation modes, each with a fixed integer code; valueOf(int) maps a code back
 * through a static map filled once the constants exist, and returns null for unknown codes.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

public enum QueryAggregationEvalType {

    NONE(0),
    ALL(1),
    DISTINCT(2);

    private final int value;
    private static HashMap<Integer, QueryAggregationEvalType> map = new HashMap<>();

    static {
        for (QueryAggregationEvalType i : QueryAggregationEvalType.values()) {
            map.put(i.value, i);
        }
    }

    QueryAggregationEvalType(int idx) {
        this.value = idx;
    }

    public int getValue() {
        return value;
    }

    public static QueryAggregationEvalType valueOf(int i) {
        return map.get(i);
    }
}
