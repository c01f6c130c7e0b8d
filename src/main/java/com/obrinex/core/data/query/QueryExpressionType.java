/*
 * Integer codes written as expressionType by the serializer, which emits only 0 to 3. valueOf(int)
 * returns the matching constant or null. NONE uses -1, outside the 0 to 4 range of the others.
 */
package com.obrinex.core.data.query;

import java.util.HashMap;

public enum QueryExpressionType {

    NONE(-1),
    SCHEMA_COLUMN_EXPRESSION(0),
    FUNCTION_EXPRESSION(1),
    PARAMETER_EXPRESSION(2),
    SUBQUERY_EXPRESSION(3),
    ARITHMETIC_OPERATION_EXPRESSION(4);

    private final int value;
    private static HashMap<Integer, QueryExpressionType> map = new HashMap<>();

    static {
        for (QueryExpressionType i : QueryExpressionType.values()) {
            map.put(i.value, i);
        }
    }

    QueryExpressionType(int idx) {
        this.value = idx;
    }

    public int getValue() {
        return value;
    }

    public static QueryExpressionType valueOf(int i) {
        return map.get(i);
    }
}
