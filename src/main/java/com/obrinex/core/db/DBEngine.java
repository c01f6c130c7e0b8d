/*
 * Declares the database operations the rest of the program relies on: opening and closing the
 * database, setting a locale, single and batched selects that return raw rows or rows turned into
 * ResultSet objects by a builder, and single or batched changes that return Long values.
 */
package com.obrinex.core.db;

import com.obrinex.core.data.ResultSet;
import com.obrinex.core.data.SQLResultSetBuilder;

import java.util.List;

public interface DBEngine {

    void openIfClosed() throws Exception;

    void setLocale(String locale);

    void close();

    <T extends ResultSet> T executeSelect(String query, SQLResultSetBuilder<T> resultSetBuilder) throws Exception;

    DBSelectResult executeSelect(String query) throws Exception;

    Long executeChange(String query) throws Exception;

    List<DBSelectResult> executeBatchSelect(List<String> queries) throws Exception;

    <T extends ResultSet> List<T> executeBatchSelect(List<String> queries, SQLResultSetBuilder<T> resultSetBuilder) throws Exception;

    List<Long> executeBatchChange(List<String> queries) throws Exception;

    List<Long> executeBatchChangeSafely(List<String> queries) throws Exception;
}
