/*
 * Holds one value, null until a subclass sets it.
 */
package com.obrinex.core.data;

public class ResultSet<T> {
    private T value = null;

    protected void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
