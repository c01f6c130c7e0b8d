/*
 * Copies every row of a SQLighterRs into memory when setSqlighterRs is called and then closes the
 * source, so later reads do not touch the database. hasNext steps an iterator over the copied rows
 * and keeps the current row, which every getter reads, so the getters belong after a hasNext call
 * that returned true.
 */
package com.obrinex.core.db;

import com.obrinex.core.util.DateTimeUtils;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SQLighterStoredSelectResult extends SQLighterSelectResult {

    private List<String> columns;
    private List<Object> currentResult;
    private Iterator<List<Object>> iterator;

    @Override
    public void setSqlighterRs(SQLighterRs sqlighterRs) {
        // The source is closed even if copying throws.
        try {
            createResultCollection(sqlighterRs);
        } finally {
            sqlighterRs.close();
        }
    }

    private void createColumnsList(SQLighterRs sqlighterRs) {
        int columnCount = sqlighterRs.getColumnCount();
        columns = new ArrayList<String>();
        for (int i = 0; i < columnCount; i++) {
            String columnName = sqlighterRs.getColumnName(i);
            columns.add(columnName);
        }
    }

    /**
     * Column names are read only when the first row is seen, so an empty result leaves columns
     * null; getColumnCount then returns 0 and getColumnName returns null.
     */
    private void createResultCollection(SQLighterRs sqlighterRs) {
        currentResult = null;
        List<List<Object>> result = new ArrayList<List<Object>>();
        while (sqlighterRs.hasNext()) {
            if (columns == null) {
                createColumnsList(sqlighterRs);
            }
            List<Object> row = new ArrayList<Object>();
            // The row width comes from the column list built above.
            for (int i = 0; i < this.getColumnCount(); i++) {
                row.add(sqlighterRs.getObject(i));
            }
            result.add(row);
        }
        iterator = result.iterator();
    }

    public boolean hasNext() {
        if (iterator.hasNext()) {
            currentResult = iterator.next();
            return true;
        }
        return false;
    }

    public String getString(int i) {
        if (isNull(i)) {
            return null;
        }
        return currentResult.get(i).toString();
    }

    public Integer getInt(int i) {
        if (isNull(i)) {
            return null;
        }
        // The stored object is cast, so only values already held as Integer can be read here.
        return (Integer) currentResult.get(i);
    }

    public Object getObject(int i) {
        return currentResult.get(i);
    }

    public Date getDate(int i) {
        if (isNull(i)) {
            return null;
        }
        String str = currentResult.get(i).toString();
        return DateTimeUtils.fromISOString(str);
    }

    public boolean isNull(int i) {
        return currentResult.get(i) == null;
    }

    public String getColumnName(int i) {
        return columns == null ? null : columns.get(i);
    }

    public int getColumnCount() {
        return columns == null ? 0 : columns.size();
    }

    /**
     * Nothing to release, since the source was closed after its rows were copied.
     */
    public void close() {

    }

 }
