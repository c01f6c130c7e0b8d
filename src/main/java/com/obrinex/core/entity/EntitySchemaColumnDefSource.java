/*
 * Where a column's default value comes from, each constant tied to its metadata string.
 */
package com.obrinex.core.entity;

import java.util.HashMap;

public enum EntitySchemaColumnDefSource {
    NONE(null),
    CONST("Const"),
    SETTINGS("Settings"),
    SYSTEM_VALUE("SystemValue");

    private final String value;

    /**
     * NONE sits under a null key, so valueOfString(null) returns NONE, while an unknown string
     * returns null.
     */
    private static HashMap<String, EntitySchemaColumnDefSource> map = new HashMap<String, EntitySchemaColumnDefSource>();
    static  {
        for (EntitySchemaColumnDefSource obj : EntitySchemaColumnDefSource.values()) {
            map.put(obj.value, obj);
        }
    }

    EntitySchemaColumnDefSource(String value) {
        this.value = value;
    }

    public static EntitySchemaColumnDefSource valueOfString(String value) {
        return map.get(value);
    }
}
