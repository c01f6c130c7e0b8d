/*
 * Lists the three export log actions with the lowercase text stored in the Action column; a static
 * map built once from all values turns stored text back into a constant, or null.
 */
package com.obrinex.app.sync;

import java.util.HashMap;

public enum ExportLogOperation {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete");

    private static HashMap<String, ExportLogOperation> map = new HashMap<>();

    static {
        for (ExportLogOperation operation : ExportLogOperation.values()) {
            map.put(operation.value, operation);
        }
    }

    private String value;

    ExportLogOperation(final String value) {
        this.value = value;
    }

    public static ExportLogOperation get(final String value) {
        return map.get(value);
    }

    public String getValue() {
        return value;
    }
}
