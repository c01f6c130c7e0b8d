/*
 * Aggregate functions with fixed integer codes, the values the serializer writes; valueOf(int)
 * looks a code up in a static map and returns null for any code outside 0 to 5.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

public enum QueryAggregationType {

    NONE(0),
    COUNT(1),
    SUM(2),
    AVG(3),
    MIN(4),
    MAX(5);

    private final int value;
    private static HashMap<Integer, QueryAggregationType> map = new HashMap<>();

    static {
        for (QueryAggregationType i : QueryAggregationType.values()) {
            map.put(i.value, i);
        }
    }

    QueryAggregationType(int idx) {
        this.value = idx;
    }

    public int getValue() {
        return value;
    }

    public static QueryAggregationType valueOf(int i) {
        return map.get(i);
    }
}
