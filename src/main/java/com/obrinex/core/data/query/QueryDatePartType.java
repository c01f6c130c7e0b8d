/*
 * Date parts with fixed integer codes; the serializer writes the code only when it is not NONE,
 * and valueOf(int) maps a code back, giving null for unknown codes.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

public enum QueryDatePartType {

    NONE(0),
    DAY(1),
    WEEK(2),
    MONTH(3),
    YEAR(4),
    WEEK_DAY(5),
    HOUR(6),
    HOUR_MINUTE(7);

    private final int value;
    private static HashMap<Integer, QueryDatePartType> map = new HashMap<>();

    static {
        for (QueryDatePartType i : QueryDatePartType.values()) {
            map.put(i.value, i);
        }
    }

    QueryDatePartType(int idx) {
        this.value = idx;
    }

    public int getValue() {
        return value;
    }

    public static QueryDatePartType valueOf(int i) {
        return map.get(i);
    }
}
