/*
 * Stand-in for the SQLighter library's result set implementation, which no registry serves:
 * reads the rows of an Android Cursor.
 */
package com.vals.a2ios.sqlighter.impl;

import android.database.Cursor;

import com.vals.a2ios.sqlighter.intf.SQLighterRs;

public class SQLighterRsImpl implements SQLighterRs {

    private final Cursor cursor;

    public SQLighterRsImpl(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean hasNext() {
        return cursor.moveToNext();
    }

    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    public String getColumnName(int index) {
        return cursor.getColumnName(index);
    }

    public Object getObject(int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                long value = cursor.getLong(index);
                if (value == (int) value) {
                    return Integer.valueOf((int) value);
                }
                return Long.valueOf(value);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }

    public String getString(int index) {
        return cursor.getString(index);
    }

    public Integer getInt(int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public boolean isNull(int index) {
        return cursor.isNull(index);
    }

    public void close() {
        cursor.close();
    }
}
