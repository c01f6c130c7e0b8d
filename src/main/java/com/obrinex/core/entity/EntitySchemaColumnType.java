/*
 * Column data types, each with the string code metadata uses for it.
 */
package com.obrinex.core.entity;

import java.util.HashMap;

public enum EntitySchemaColumnType {
    GUID("guid"),
    STRING("string"),
    LOOKUP("lookup"),
    INTEGER("number"),
    DECIMAL("decimal"),
    BOOLEAN("bool"),
    DATE("date"),
    DATETIME("datetime"),
    TIME("time"),
    IMAGE("image"),
    BINARY("binary");

    private final String value;

    /**
     * Filled once from all constants; valueOfString("number") gives INTEGER, and an unknown or
     * differently cased code gives null.
     */
    private static HashMap<String, EntitySchemaColumnType> map = new HashMap<String, EntitySchemaColumnType>();

    static  {
        for (EntitySchemaColumnType obj : EntitySchemaColumnType.values()) {
            map.put(obj.value, obj);
        }
    }

    EntitySchemaColumnType(String value) {
        this.value = value;
    }

    public static EntitySchemaColumnType valueOfString(String value) {
        return map.get(value);
    }
}
