/*
 * Row cursor over a select result: hasNext moves to the next row, and the getters read its columns
 * by index.
 */
package com.obrinex.core.db;

import java.util.Date;

public interface DBSelectResult {

    boolean hasNext();

    String getString(int i);

    Integer getInt(int i);

    Object getObject(int i);

    Date getDate(int i);

    boolean isNull(int i);

    String getColumnName(int i);

    int getColumnCount();

    void close();

}
