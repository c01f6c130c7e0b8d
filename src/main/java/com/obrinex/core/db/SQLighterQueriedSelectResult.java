/*
 * Forwards each DBSelectResult call straight to a live SQLighterRs, so rows are read from the
 * database as hasNext advances, and the result must be closed to release them. getDate reads the
 * column as text and parses it with DateTimeUtils.fromISOString.
 */
package com.obrinex.core.db;

import com.obrinex.core.util.DateTimeUtils;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.util.Date;

public class SQLighterQueriedSelectResult extends SQLighterSelectResult {

    private SQLighterRs sqlighterRs;

    @Override
    public void setSqlighterRs(SQLighterRs sqlighterRs) {
        this.sqlighterRs = sqlighterRs;
    }

    public boolean hasNext() {
        return sqlighterRs.hasNext();
    }

    public String getString(int i) {
        return sqlighterRs.getString(i);
    }

    public Integer getInt(int i) {
        return sqlighterRs.getInt(i);
    }

    public Object getObject(int i) {
        return sqlighterRs.getObject(i);
    }

    public Date getDate(int i) {
        // Date values are read as ISO strings and parsed
        String str = getString(i);
        return DateTimeUtils.fromISOString(str);
    }

    public boolean isNull(int i) {
        return sqlighterRs.isNull(i);
    }

    public String getColumnName(int i) {
        return sqlighterRs.getColumnName(i);
    }

    public int getColumnCount() {
        return sqlighterRs.getColumnCount();
    }

    /**
     * After the first call the reference is null, so later calls to close do nothing.
     */
    public void close() {
        if (sqlighterRs != null) {
            sqlighterRs.close();
            sqlighterRs = null;
        }
    }

}
