package com.obrinex.core.db;

import com.obrinex.core.data.SQLQueryBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This is a convenience class that helps build SQLite query strings.
 *
 */
@Deprecated
public class SQLiteQueryBuilder {
    /**
     * Conflict clause names for buildInsert, emitted as "INSERT OR REPLACE INTO ...".
     */
    public static final String CONFLICT_REPLACE_STATEMENT = "REPLACE";
    public static final String CONFLICT_IGNORE_STATEMENT = "IGNORE";

    /**
     * This projection-map key is left out when no columns are requested.
     */
    private static final String COUNT_ALIAS = "Count";

    /**
     * Accepts "n" or "n, m" with optional spaces, e.g. " 10 , 20 ". Anything else, including the
     * LIMIT keyword, is rejected by buildQueryString.
     */
    private static final Pattern sLimitPattern =
            Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

    /**
     * While null, requested columns pass through unchanged.
     */
    private Map<String, String> mProjectionMap = null;
    private String mTables = "";
    /**
     * computeWhere treats null and empty alike.
     */
    private StringBuilder mWhereClause = null; // lazily created
    private boolean mDistinct = false;
    /**
     * Defaults to false.
     */
    private boolean mStrict;

    /**
     * Creates a new empty query builder.
     */
    public SQLiteQueryBuilder() {
    }

    /**
     * When set, uses <code>DISTINCT</code> in the generated query.
     */
    public void setDistinct(boolean distinct) {
        // Also switches buildUnionQuery from UNION ALL to UNION.
        mDistinct = distinct;
    }

    /**
     * @return the table used in this query, as it was set.
     */
    public String getTables() {
        return mTables;
    }

    /**
     * Sets the table to query. The name is wrapped in square brackets
     * when the statement is built.
     *
     * @param inTables the table to query on
     */
    public void setTables(String inTables) {
        // The whole string goes inside one pair of brackets, so "a, b" becomes "[a, b]".
        mTables = inTables;
    }

    /**
     * Append a chunk to the <code>WHERE</code> clause of the query. The
     * accumulated clause is surrounded by parenthesis and <code>AND</code>ed
     * with the selection clause.
     *
     * @param inWhere the chunk of SQL specifying part of the query
     */
    public void appendWhere(CharSequence inWhere) {
        // The capacity is only a sizing hint, with 16 spare characters for later appends.
        if (mWhereClause == null) {
            mWhereClause = new StringBuilder(inWhere.length() + 16);
        }
        // No separator is added; callers supply their own AND/OR between chunks, unlike
        // appendWhereStandalone.
        mWhereClause.append(inWhere);
    }

    /**
     * Append an escaped string literal to the <code>WHERE</code> clause of
     * the query. The accumulated clause is surrounded by parenthesis and
     * <code>AND</code>ed with the selection clause.
     *
     * @param inWhere the string to escape and append
     */
    public void appendWhereEscapeString(String inWhere) {
        if (mWhereClause == null) {
            mWhereClause = new StringBuilder(inWhere.length() + 16);
        }
        // The value is escaped as a string literal, not as a column name.
        appendEscapedSQLString(mWhereClause, inWhere);
    }


    /**
     * Append a chunk to the <code>WHERE</code> clause of the query.
     * All statements appended will be <code>AND</code>ed to the previous
     * WHERE statements.
     *
     * @param inWhere the chunk of SQL specifying part of the query
     */
    public void appendWhereStandalone(CharSequence inWhere) {
        if (mWhereClause == null) {
            mWhereClause = new StringBuilder(inWhere.length() + 16);
        }
        // " AND " goes only between chunks. Appending "a=1" and then "b=2" gives "(a=1) AND
        // (b=2)".
        if (mWhereClause.length() > 0) {
            mWhereClause.append(" AND ");
        }
        mWhereClause.append('(').append(inWhere).append(')');
    }

    /**
     * Sets the projection map for the query.  The projection map maps
     * from column names that the caller passes into query to database
     * column names. This is useful for renaming columns as well as
     * disambiguating column names when doing joins. For example you
     * could map "name" to "people.name". When a projection map is set
     * it is an error to request a column that is not in the map, unless
     * it is an aliased column and strict mode is off.
     *
     * @param columnMap a mapping from column names to the columns that
     *                  should appear in the result.
     */
    public void setProjectionMap(Map<String, String> columnMap) {
        mProjectionMap = columnMap;
    }

    /**
     * Sets whether the query builder should throw an exception when
     * a column which is not in the projection map is specified.
     * If {@code strict} is true, an {@link IllegalArgumentException}
     * is thrown when a specified column is not in the projection map,
     * even if it is aliased.
     * Default is false.
     *
     * @param strict the flag value
     */
    public void setStrict(boolean strict) {
        mStrict = strict;
    }

    /**
     * Build a query string for the given parameters. The table name and
     * column names are wrapped in square brackets; the where, group by,
     * having and order parameters must not include their keywords.
     *
     * @param distinct true if you want each row to be unique, false otherwise.
     * @param tables   The table name to compile the query against.
     * @param columns  A list of which columns to return. Passing null will
     *                 return all columns, which is discouraged to prevent reading
     *                 data from storage that isn't going to be used.
     * @param where    A filter declaring which rows to return, formatted as an SQL
     *                 WHERE clause (excluding the WHERE itself). Passing null will
     *                 return all rows for the given table.
     * @param groupBy  A filter declaring how to group rows, formatted as an SQL
     *                 GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                 will cause the rows to not be grouped.
     * @param having   A filter declare which row groups to include in the cursor,
     *                 if row grouping is being used, formatted as an SQL HAVING
     *                 clause (excluding the HAVING itself).  Passing null will cause
     *                 all row groups to be included, and is required when row
     *                 grouping is not being used.
     * @param orderBy  How to order the rows, formatted as an SQL ORDER BY clause
     *                 (excluding the ORDER BY itself). Passing null will use the
     *                 default sort order, which may be unordered.
     * @param limit    Limits the number of rows returned by the query,
     *                 formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return the SQL query string
     */
    public static String buildQueryString(
            boolean distinct, String tables, String[] columns, String where,
            String groupBy, String having, String orderBy, String limit) {
        // Both checks run before any output is built. Null and "" count as absent.
        if (StringUtils.isEmpty(groupBy) && !StringUtils.isEmpty(having)) {
            throw new IllegalArgumentException(
                    "HAVING clauses are only permitted when using a groupBy clause");
        }

        if (!StringUtils.isEmpty(limit) && !sLimitPattern.matcher(limit).matches()) {
            throw new IllegalArgumentException("invalid LIMIT clauses:" + limit);
        }

        StringBuilder query = new StringBuilder(120);

        query.append("SELECT ");
        if (distinct) {
            query.append("DISTINCT ");
        }
        // Null or empty columns select "*".
        if (columns != null && columns.length != 0) {
            appendColumns(query, columns);
        } else {
            query.append("* ");
        }
        query.append("FROM ");
        query.append(wrapTableName(tables));
        // Clauses follow SQLite's required order, and empty ones are skipped. For example, (false,
        // "t", {"a"}, "x=1", null, null, "a", null) gives "SELECT [a] FROM [t] WHERE x=1 ORDER BY
        // a".
        appendClause(query, " WHERE ", where);
        appendClause(query, " GROUP BY ", groupBy);
        appendClause(query, " HAVING ", having);
        appendClause(query, " ORDER BY ", orderBy);
        appendClause(query, " LIMIT ", limit);

        return query.toString();
    }

    /**
     * Construct a simple SELECT statement.
     *
     * @param table   the name of table for select statement
     * @param columns the list of columns for select clause
     * @return the SQL query string
     */
    public static String buildQueryString(String table, String[] columns) {
        return buildQueryString(false, table, columns, null, null, null, null, null);
    }

    /**
     * Add the names that are non-null in columns to s, wrapped in square
     * brackets and separated with commas.
     */
    public static void appendColumns(StringBuilder s, String[] columns) {
        // Each name is bracketed as a whole, e.g. "name" becomes "[name]".
        int n = columns.length;

        for (int i = 0; i < n; i++) {
            String column = columns[i];

            if (column != null) {
                // The separator depends on the index, so {"a", null, "b"} gives "[a], [b] ".
                if (i > 0) {
                    s.append(", ");
                }
                s.append(quoteKeywords(column));
            }
        }
        // The trailing space separates the list from the following "FROM ".
        s.append(' ');
    }

    /**
     * Build an SQL query string from the given clauses.
     *
     * @param columns  a list of columns to include in the result, or pass null for all
     *                 columns of the projection map.
     * @param where    Selection to pass to SQL, or pass null. It is combined with
     *                 the appended WHERE clause.
     * @param groupBy  Selection to pass to SQL, or pass null.
     * @param having   Selection to pass to SQL, or pass null.
     * @param orderBy  Selection to pass to SQL, or pass null.
     * @param limit    Selection to pass to SQL, or pass null.
     * @return the SQL query string
     */
    public String buildQuery(String[] columns, String where, String groupBy, String having, String orderBy, String limit) {
        // The projection map is applied first. The appended WHERE chunks are then combined with
        // the where argument.
        String[] projection = computeProjection(columns);
        String filter = computeWhere(where);

        return buildQueryString(mDistinct, mTables, projection, filter, groupBy, having, orderBy, limit);
    }


    /**
     * Construct an SQL UPDATE statement.
     */
    public String buildUpdate(Map<String, Object> inboundValues, String whereClause) {
        // Null or empty values are rejected before any output.
        if ((inboundValues == null) || inboundValues.isEmpty()) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder query = new StringBuilder(120);

        query.append("UPDATE");
        query.append(' ');
        appendTable(query);
        query.append(' ');
        query.append("SET");
        query.append(' ');

        boolean first = true;

        // Column order follows the map's iteration order. Values are written by
        // SQLQueryBuilder.appendValue.
        for (String colName : inboundValues.keySet()) {
            if (!first) {
                query.append(',');
            }
            query.append(quoteKeywords(colName));
            query.append(" = ");
            appendValue(query, inboundValues.get(colName));
            first = false;
        }

        // The builder's appended WHERE is included, so its query filter also limits which rows are
        // updated.
        appendClause(query, " WHERE ", computeWhere(whereClause));

        return query.toString();
    }

    public String buildInsert(Map<String, Object> inboundValues, String conflict) {
        if ((inboundValues == null) || inboundValues.isEmpty()) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder query = new StringBuilder(120);

        query.append("INSERT ");
        // The conflict text is inserted verbatim after "OR". The constants above are the expected
        // values.
        if (!StringUtils.isEmpty(conflict)) {
            query.append("OR ").append(conflict).append(' ');
        }
        query.append("INTO ");
        appendTable(query);

        StringBuilder sqlCols = new StringBuilder();
        StringBuilder sqlVals = new StringBuilder();
        boolean firstEntry = true;

        // Columns and values are built in the same loop so their positions match.
        for (String colName : inboundValues.keySet()) {
            if (!firstEntry) {
                sqlCols.append(',');
                sqlVals.append(',');
            }

            sqlCols.append(quoteKeywords(colName));
            appendValue(sqlVals, inboundValues.get(colName));

            firstEntry = false;
        }

        // For example, {"a": v} with "IGNORE" gives "INSERT OR IGNORE INTO [t] ([a]) VALUES (v)".
        query.append(" (").append(sqlCols).append(") ").append(
                "VALUES").append(" (").append(sqlVals).append(')');

        return query.toString();
    }

    /**
     * Construct an SQL DELETE statement.
     *
     * @param whereClause the list of conditions for delete clause
     * @return the SQL query string
     */
    public String buildDelete(String whereClause) {
        StringBuilder query = new StringBuilder(120);

        query.append("DELETE FROM ");
        appendTable(query);
        // With neither a where argument nor appended chunks, no WHERE is emitted and every row is
        // deleted.
        appendClause(query, " WHERE ", computeWhere(whereClause));

        return query.toString();
    }

    /**
     * Construct a SELECT statement suitable for use in a group of SELECT
     * statements that will be joined through UNION operators in buildUnionQuery.
     *
     * @param typeDiscriminatorColumn the name of the result column
     *                                whose cells will contain the values of
     *                                typeDiscriminatorValue
     * @param unionColumns            the names of the columns to appear in the
     *                                result
     * @param columnsPresentInTable   a set of the names of the columns that
     *                                appear in this table.
     *                                Columns in unionColumns that don't
     *                                appear in this set will appear in
     *                                the result as NULL.
     * @param computedColumnsOffset   all columns in unionColumns at or before this
     *                                index are included under the assumption
     *                                that they're computed and therefore not
     *                                expected to appear literally in
     *                                columnsPresentInTable.
     * @param typeDiscriminatorValue  the value used for the
     *                                type discriminator column
     * @param where                   A filter declaring which rows to return, formatted as an SQL
     *                                WHERE clause (excluding the WHERE itself).
     * @param groupBy                 A filter declaring how to group rows, formatted as an SQL
     *                                GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                                will cause the rows to not be grouped.
     * @param having                  A filter declare which row groups to include in the cursor,
     *                                if row grouping is being used, formatted as an SQL HAVING
     *                                clause (excluding the HAVING itself).  Passing null will cause
     *                                all row groups to be included, and is required when row
     *                                grouping is not being used.
     * @return the resulting SQL SELECT statement
     */
    public String buildUnionSubQuery(
            String typeDiscriminatorColumn,
            String[] unionColumns,
            Set<String> columnsPresentInTable,
            int computedColumnsOffset,
            String typeDiscriminatorValue,
            String where,
            String groupBy,
            String having) {
        int unionColumnsCount = unionColumns.length;
        String[] projectionIn = new String[unionColumnsCount];

        for (int i = 0; i < unionColumnsCount; i++) {
            String unionColumn = unionColumns[i];

            // The discriminator value is placed between single quotes verbatim.
            if (unionColumn.equals(typeDiscriminatorColumn)) {
                projectionIn[i] = "'" + typeDiscriminatorValue + "' AS "
                        + typeDiscriminatorColumn;
            } else if (i <= computedColumnsOffset
                    || columnsPresentInTable.contains(unionColumn)) {
                // Indexes up to computedColumnsOffset are kept even when absent from the table; -1
                // disables this.
                projectionIn[i] = unionColumn;
            } else {
                // Absent columns become NULL so every subquery yields the same column list for the
                // UNION.
                projectionIn[i] = "NULL AS " + unionColumn;
            }
        }

        // Goes through buildQuery, so this builder's projection map, strict mode and appended
        // WHERE apply. Order and limit are left to the union.
        return buildQuery(
                projectionIn,
                where,
                groupBy,
                having,
                null,
                null/* limit */
        );
    }

    /**
     * Given a set of subqueries, all of which are SELECT statements with
     * identical column names and types, constructs a query that returns the union
     * of what those subqueries return.
     *
     * @param subQueries         an array of SQL SELECT statements, all of
     *                           which must have identical column names and types.
     * @param sortOrder          how to order the rows, formatted as an SQL ORDER BY clause
     *                           (excluding the ORDER BY itself). Passing null will use the default sort
     *                           order, which may be unordered.
     * @param limit              The limiting clause. Passing null disables limiting.
     */
    public String buildUnionQuery(String[] subQueries, String sortOrder, String limit) {
        StringBuilder query = new StringBuilder(128);
        int subQueriesLength = subQueries.length;
        // For example, {"q1", "q2"} with sortOrder "a" gives "q1 UNION ALL q2 ORDER BY a".
        String unionOperator = mDistinct ? " UNION " : " UNION ALL ";

        for (int i = 0; i < subQueriesLength; i++) {
            if (i > 0) {
                query.append(unionOperator);
            }
            query.append(subQueries[i]);
        }
        appendClause(query, " ORDER BY ", sortOrder);
        // This limit is appended without the sLimitPattern check.
        appendClause(query, " LIMIT ", limit);

        return query.toString();
    }

    private String[] computeProjection(String[] projectionIn) {
        if (projectionIn != null && projectionIn.length > 0) {
            if (mProjectionMap != null) {
                String[] projection = new String[projectionIn.length];
                int length = projectionIn.length;

                for (int i = 0; i < length; i++) {
                    String userColumn = projectionIn[i];
                    // A mapped name takes precedence over the alias check below.
                    String column = mProjectionMap.get(userColumn);

                    if (column != null) {
                        projection[i] = column;
                        continue;
                    }

                    // Only in non-strict mode. Other case spellings of AS, such as " As ", are
                    // rejected.
                    if (!mStrict &&
                            (userColumn.contains(" AS ") || userColumn.contains(" as "))) {
                        /* A column alias already exists */
                        projection[i] = userColumn;
                        continue;
                    }

                    throw new IllegalArgumentException("Invalid column "
                            + projectionIn[i]);
                }
                return projection;
            } else {
                // With no map, the caller's columns are used unchanged.
                return projectionIn;
            }
        } else if (mProjectionMap != null) {
            // Return all columns in projection map.
            Set<Map.Entry<String, String>> entrySet = mProjectionMap.entrySet();
            String[] projection = new String[entrySet.size()];
            Iterator<Map.Entry<String, String>> entryIter = entrySet.iterator();
            int i = 0;

            while (entryIter.hasNext()) {
                Map.Entry<String, String> entry = entryIter.next();

                // Don't include the Count column when people ask for no projection.
                if (entry.getKey().equals(COUNT_ALIAS)) {
                    continue;
                }
                projection[i++] = entry.getValue();
            }
            return projection;
        }

        // Null makes buildQueryString select "*".
        return null;
    }

    private String computeWhere(String selection) {
        boolean hasInternal = mWhereClause != null && mWhereClause.length() > 0;
        boolean hasExternal = !StringUtils.isEmpty(selection);

        if (hasInternal || hasExternal) {
            StringBuilder where = new StringBuilder();

            // Each part is parenthesized so an OR inside one part cannot bind across the AND. For
            // example, "a=1 OR b=2" with "c=3" gives "(a=1 OR b=2) AND (c=3)".
            if (hasInternal) {
                where.append('(').append(mWhereClause).append(')');
            }
            if (hasInternal && hasExternal) {
                where.append(" AND ");
            }
            if (hasExternal) {
                where.append('(').append(selection).append(')');
            }
            return where.toString();
        }

        // Null here makes appendClause omit the WHERE keyword.
        return null;
    }

    private void appendTable(StringBuilder sb) {
        sb.append(wrapTableName(mTables));
    }

    /**
     * Brackets quote identifiers, so reserved words such as "order" work as column names.
     */
    private static String quoteKeywords(String s) {
        return "[" + s + "]";
    }

    private static void appendClause(StringBuilder s, String name, String clause) {
        if (!StringUtils.isEmpty(clause)) {
            s.append(name).append(clause);
        }
    }

    private static String wrapTableName(String s) {
        return "[" + s + "]";
    }

    private void appendValue(StringBuilder sb, Object value) {
        SQLQueryBuilder.appendValue(sb, value);
    }

    /**
     * Escape the given argument for use in a SQL string literal.  Use this
     * function with care!  If the argument comes from user input or is
     * otherwise uncertain, a malicious user could craft input that you think is
     * safe, then use it to execute malvolent commands in SQL.  Only values
     * crafted from constants and trusted data (such as integers) should be used
     * to construct SQL commands.
     *
     * @param sb        the builder to append the escaped string to
     * @param sqlString a string to escape for use in a SQL statement
     */
    public static void appendEscapedSQLString(StringBuilder sb, String sqlString) {
        // Delegates to SQLQueryBuilder, so both builders escape literals the same way.
        SQLQueryBuilder.appendEscapedValue(sb, sqlString);
    }

}
