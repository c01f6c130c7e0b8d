/*
 * Comparison operators with fixed integer codes 0 to 16. valueOf(int) returns the constant for a
 * code from a static map, or null if none matches. EQUAL is the filter default, and BETWEEN is
 * what QueryBetweenFilter reports.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

public enum QueryComparisonType {

    BETWEEN(0),
    IS_NULL(1),
    IS_NOT_NULL(2),
    EQUAL(3),
    NOT_EQUAL(4),
    LESS(5),
    LESS_OR_EQUAL(6),
    GREATER(7),
    GREATER_OR_EQUAL(8),
    START_WITH(9),
    NOT_START_WITH(10),
    CONTAIN(11),
    NOT_CONTAIN(12),
    END_WITH(13),
    NOT_END_WITH(14),
    EXISTS(15),
    NOT_EXISTS(16);

    private final int value;
    private static HashMap<Integer, QueryComparisonType> map = new HashMap<>();

    static {
        for (QueryComparisonType i : QueryComparisonType.values()) {
            map.put(i.value, i);
        }
    }

    QueryComparisonType(int idx) {
        this.value = idx;
    }

    public int getValue() {
        return value;
    }

    public static QueryComparisonType valueOf(int i) {
        return map.get(i);
    }

}
