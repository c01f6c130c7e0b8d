/*
 * Stand-in for the SQLighter library's result set, which no registry serves: a forward-only
 * cursor over the rows of one query. Column indexes start at 0.
 */
package com.vals.a2ios.sqlighter.intf;

public interface SQLighterRs {

    /** Moves to the next row; false when there is none. */
    boolean hasNext();

    int getColumnCount();

    String getColumnName(int index);

    /** Integer (Long if it does not fit), Double, String, byte[] or null, as stored. */
    Object getObject(int index);

    String getString(int index);

    Integer getInt(int index);

    boolean isNull(int index);

    void close();
}
