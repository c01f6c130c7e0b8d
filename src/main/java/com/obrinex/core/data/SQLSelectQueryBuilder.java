/*
 * Turns a SelectQuery into SQL text in a StringBuilder. build() first resolves every column path
 * used by the selected columns and the filters into a table alias and column name, creating a join
 * with a unique alias for each lookup hop. It then gives those results to the expression builder
 * and appends SELECT, columns, FROM, joins, WHERE, ORDER BY and LIMIT/OFFSET, in that order. A
 * builder made from another builder writes into that builder's buffer and shares its alias
 * counter, so a nested query's table aliases never repeat the outer ones. build() only appends, so
 * it must run before getSqlString is read.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryColumns;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryOrderDirection;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SQLSelectQueryBuilder {
    /**
     * A whole-string match with a named group capturing a leading run of <, >, = or * characters.
     * For example, "=Owner" captures "=", while "Owner" does not match at all.
     */
    private static final String JOIN_SYMBOLS_REGEX = "(?<g>[\\<\\>\\=\\*]+).*";
    /**
     * The exact symbol runs that getJoinType recognizes. Any other run falls back to LEFT_OUTER.
     */
    private static final String INNER_JOIN_SPEC_SYMBOL = "=";
    private static final String LEFT_JOIN_SPEC_SYMBOL = ">";
    private static final String RIGHT_JOIN_SPEC_SYMBOL = "<";
    private static final String FULL_JOIN_SPEC_SYMBOL = "<>";
    private static final String CROSS_JOIN_SPEC_SYMBOL = "*";
    private SelectQuery query;
    private StringBuilder sql;
    private EntitySchemaManager entitySchemaManager;
    /**
     * Caches the resolved alias and column for each column path, so a path is resolved once and
     * its joins are reused.
     */
    private Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo = new HashMap<>();
    private SQLQueryExpressionBuilder expressionBuilder;
    /**
     * Holds, per table name, the last alias suffix issued. Nested builders share this same map.
     */
    private Map<String, Integer> tableAliasesCounter = new HashMap<>();
    /**
     * Keyed by lookup path prefix. Insertion order puts a parent hop's join before its child's, so
     * every ON clause refers only to an alias defined earlier.
     */
    private Map<String, Join> joins = new LinkedHashMap<>();
    /**
     * Filled in initializeColumns with each column whose direction is not NONE, then sorted in
     * appendOrder.
     */
    private List<QueryColumn> orderColumns = new ArrayList<>();
    private QueryColumns queryColumns;

    private String rootTableAlias;

    /**
     * The root alias is reserved here, so it takes the bare table name before any join can claim
     * it.
     */
    SQLSelectQueryBuilder(SelectQuery selectQuery, EntitySchemaManager entitySchemaManager, StringBuilder sql) {
        query = selectQuery;
        this.entitySchemaManager = entitySchemaManager;
        this.sql = sql;
        expressionBuilder = new SQLQueryExpressionBuilder(sql);
        initializeTableAlias();
    }

    /**
     * Shares the parent's buffer and alias counter, but keeps its own column cache and joins. If
     * the parent's root is already Contact, a nested query on Contact gets the root alias
     * Contact1.
     */
    SQLSelectQueryBuilder(SelectQuery selectQuery, SQLSelectQueryBuilder selectQueryBuilder) {
        query = selectQuery;
        sql = selectQueryBuilder.getSqlText();
        entitySchemaManager = selectQueryBuilder.getEntitySchemaManager();
        expressionBuilder = new SQLQueryExpressionBuilder(sql);
        tableAliasesCounter = selectQueryBuilder.getTableAliasesCounter();
        initializeTableAlias();
    }

    /**
     * Starts a new buffer with an initial capacity of 120 characters.
     */
    public SQLSelectQueryBuilder(SelectQuery selectQuery, EntitySchemaManager manager) {
        this(selectQuery, manager, new StringBuilder(120));
    }

    private void initializeTableAlias() {
        rootTableAlias = getUniqueTableAlias(getRootTableName());
    }

    private Matcher getJoinTypeMatcher(String columnName) {
        return Pattern.compile(JOIN_SYMBOLS_REGEX).matcher(columnName);
    }

    /**
     * The first request for a table stores 0 and returns the bare name. Each later request
     * increments the counter and appends it, so Account is followed by Account1 and then Account2.
     */
    private String getUniqueTableAlias(String tableName) {
        Integer tableCounter = tableAliasesCounter.get(tableName);
        String tableAlias;
        if (tableCounter == null) {
            tableCounter = 0;
            tableAlias = "";
            tableAliasesCounter.put(tableName, tableCounter);
        } else {
            tableCounter++;
            tableAlias = tableCounter.toString();
            tableAliasesCounter.put(tableName, tableCounter);
        }
        return tableName + tableAlias;
    }

    /**
     * Returns the join already stored under the key without using up a new alias. An alias is
     * taken from the counter only when a join is created.
     */
    private Join addJoinIfAbsent(String joinKey, JoinType joinType, String leftTableColumnName, String rightTableColumnName, String leftTableAlias, String entityName) {
        Join join = joins.get(joinKey);
        if (join != null) return join;

        String joinedTableAlias = getUniqueTableAlias(entityName);

        join = new Join(joinType, leftTableAlias, joinedTableAlias, entityName, leftTableColumnName, rightTableColumnName);

        joins.put(joinKey, join);

        return join;
    }

    private EntitySchema getRootEntitySchema() {
        String entityName = query.getEntityName();
        return entitySchemaManager.get(entityName);
    }

    private String getRootTableName() {
        return query.getEntityName();
    }

    /**
     * Resolves the column expressions before any SQL is written, so every join they need exists
     * when appendJoins runs. The all-columns case builds its columns from the root schema. Zero
     * columns throws.
     */
    private void initializeColumns() {
        queryColumns = query.isAllColumns()
                ? QueryColumns.getInstanceForAllColumns(getRootEntitySchema())
                : query.getColumns();

        if (queryColumns.size() == 0) {
            throw new IllegalStateException("Select query is incorrect, because it doesn't have columns");
        }

        for (Map.Entry<String, QueryColumn> column : queryColumns.entrySet()) {
            QueryColumn queryColumn = column.getValue();
            QueryExpression expression = queryColumn.getExpression();
            QueryColumnExpression columnExpression = SQLQueryBuilder.tryGetColumnExpression(expression);
            if (columnExpression != null) {
                processColumnExpression(columnExpression);
            }
            QueryOrderDirection orderDirection = queryColumn.getOrderDirection();
            if (orderDirection != QueryOrderDirection.NONE) {
                orderColumns.add(queryColumn);
            }
        }
    }

    private void initializeFilters(final QueryFilterGroup filters) {
        List<QueryColumnExpression> expressions = SQLQueryBuilder.tryGetColumnExpressionsFromFilter(filters);
        for (QueryColumnExpression expression : expressions) {
            processColumnExpression(expression);
        }
    }

    /**
     * Results are cached by path. A path through lookups goes to processSubColumnExpression. A
     * plain path uses the root alias, and a lookup column on the root is replaced by its related
     * column name.
     */
    private SQLQueryBuilder.ColumnInfo processColumnExpression(QueryColumnExpression queryColumnExpression) {
        SQLQueryBuilder.ColumnInfo result = columnsInfo.get(queryColumnExpression.getColumnPath());
        if (result != null) return result;

        EntitySchema rootEntitySchema;
        String rootTableAlias;
        String rootColumnName;

        String queryColumnPath = queryColumnExpression.getColumnPath();
        if (ColumnUtils.isLookupSubColumn(queryColumnPath)) {
            result = processSubColumnExpression(queryColumnExpression);
        } else {
            rootEntitySchema = getRootEntitySchema();
            rootTableAlias = getRootTableAlias();
            rootColumnName = rootEntitySchema.isLookupColumn(queryColumnPath)
                    ? ColumnUtils.getRelatedColumnName(queryColumnPath)
                    : queryColumnPath;
            result = new SQLQueryBuilder.ColumnInfo(rootTableAlias, rootColumnName);
        }

        columnsInfo.put(queryColumnExpression.getColumnPath(), result);
        return result;
    }

    /**
     * Walks the split path one hop at a time, following the segments after the first. Each hop
     * strips any leading join symbols, which select the join type and default to LEFT_OUTER. The
     * hop's join then comes from the opposite-column pattern or from the current schema's lookup
     * column, and the final segment is resolved against the last joined table. For segments Owner,
     * Account, Name, where both are lookups, there are two joins, and Name is read from the alias
     * of the second one.
     */
    private SQLQueryBuilder.ColumnInfo processSubColumnExpression(QueryColumnExpression queryColumnExpression) {
        List<String> columnPath = ColumnUtils.splitLookupPathColumns(queryColumnExpression.getColumnPath());
        EntitySchema rootEntitySchema = getRootEntitySchema();
        String tableAlias = getRootTableAlias();
        // The first segment is the starting column. count is the number of segments after it,
        // which bounds the number of hops.
        String columnName = columnPath.remove(0);
        int count = columnPath.size();
        // Keys include the join symbols as written, so "=Owner" and "Owner" produce separate
        // joins.
        String key = columnName;
        int i = 0;
        while (i < count) {
            String leftTableColumnName;
            String rightTableColumnName;
            JoinType joinType;
            String entityName;
            Matcher matcher = getJoinTypeMatcher(columnName);
            if (matcher.matches()) {
                String joinSymbols = matcher.group(1);
                // Strips the symbol run from the segment name before the column is looked up.
                columnName = columnName.replace(joinSymbols, "");
                joinType = getJoinType(joinSymbols);
            } else
                joinType = JoinType.LEFT_OUTER;

            Matcher oppositeColumnMatcher = SQLQueryBuilder.getOppositeColumnMatcher(columnName);
            if (oppositeColumnMatcher.matches()) {
                entityName = oppositeColumnMatcher.group(1);
                String columnPartOne = oppositeColumnMatcher.group(2);
                String columnPartTwo = oppositeColumnMatcher.group(3);
                EntitySchema targetEntitySchema = entitySchemaManager.get(entityName);
                // Throws if the entity named in the pattern has no column matching the first part.
                if (targetEntitySchema.getColumn(columnPartOne) == null)
                    throw new IllegalStateException("Invalid join column \"" + columnPartOne + "\". There is no such column in entity schema \"" + entityName + "\"");
                leftTableColumnName = ColumnUtils.getTableColumnName(columnPartOne, targetEntitySchema);
                // With no second part, the join matches against the primary column of the current
                // schema.
                rightTableColumnName = StringUtils.isEmpty(columnPartTwo)
                        ? rootEntitySchema.getPrimaryColumnName()
                        : ColumnUtils.getTableColumnName(columnPartTwo, rootEntitySchema);
            } else if (rootEntitySchema.isLookupColumn(columnName)) {
                EntitySchemaColumn column = rootEntitySchema.getColumn(columnName);
                entityName = column.getReferenceSchemaName();
                EntitySchema joinedEntitySchema = entitySchemaManager.get(entityName);
                leftTableColumnName = joinedEntitySchema.getPrimaryColumnName();
                rightTableColumnName = ColumnUtils.getTableColumnName(columnName, rootEntitySchema);
            } else break;

            Join join = addJoinIfAbsent(key, joinType, leftTableColumnName, rightTableColumnName, tableAlias, entityName);

            i++;
            // Moves to the next segment. At most count segments are removed, so the list never
            // runs empty here.
            columnName = columnPath.remove(0);
            tableAlias = join.joinedTableAlias;
            rootEntitySchema = entitySchemaManager.get(join.joinedTableName);
            // The key grows by one segment per hop, so paths with a common prefix reuse the same
            // joins.
            key = ColumnUtils.joinLookupPathColumns(key, columnName);
        }

        String rootColumnName = rootEntitySchema.isLookupColumn(columnName)
                ? ColumnUtils.getRelatedColumnName(columnName)
                : columnName;
        return new SQLQueryBuilder.ColumnInfo(tableAlias, rootColumnName);
    }

    /**
     * Compares the whole symbol run, so "<>" gives FULL_OUTER, while a run such as ">=" falls back
     * to LEFT_OUTER.
     */
    private JoinType getJoinType(String joinType) {
        switch (joinType) {
            case INNER_JOIN_SPEC_SYMBOL:
                return JoinType.INNER;
            case LEFT_JOIN_SPEC_SYMBOL:
                return JoinType.LEFT_OUTER;
            case RIGHT_JOIN_SPEC_SYMBOL:
                return JoinType.RIGHT_OUTER;
            case FULL_JOIN_SPEC_SYMBOL:
                return JoinType.FULL_OUTER;
            case CROSS_JOIN_SPEC_SYMBOL:
                return JoinType.CROSS;
            default:
                return JoinType.LEFT_OUTER;
        }
    }

    /**
     * Null entries are skipped, and a comma is written only between columns that were actually
     * written.
     */
    private void appendColumns() {
        sql.append(" ");

        boolean first = true;
        for (Map.Entry<String, QueryColumn> column : queryColumns.entrySet()) {
            QueryColumn queryColumn = column.getValue();
            if (queryColumn == null)
                continue;
            if (!first)
                sql.append(", ");
            appendColumnExpression(queryColumn);
            first = false;
        }
    }

    /**
     * Without an explicit alias, a column expression is aliased as its table alias, a dot and its
     * cached column path. This relies on initializeColumns having cached that path.
     */
    private void appendColumnExpression(QueryColumn queryColumn) {
        QueryExpression expression = queryColumn.getExpression();
        expressionBuilder.appendQueryExpression(expression);
        String columnAlias = queryColumn.getAlias();

        if (StringUtils.isEmpty(columnAlias) && expression instanceof QueryColumnExpression) {
            QueryColumnExpression columnExpression = (QueryColumnExpression) expression;
            String columnPath = columnExpression.getColumnPath();
            SQLQueryBuilder.ColumnInfo columnInfo = columnsInfo.get(columnPath);
            columnAlias = columnInfo.tableAlias + "." + columnInfo.columnPath;
        }

        if (!StringUtils.isEmpty(columnAlias)) {
            sql.append(" ").append("AS").append(" ");
            SQLQueryBuilder.escapeKeywords(sql, columnAlias);
        }
    }

    private void appendFrom() {
        SQLQueryBuilder.appendFrom(sql, getRootTableName(), getRootTableAlias());
    }

    /**
     * Only LEFT_OUTER and INNER are written. A RIGHT, FULL or CROSS join chosen by symbols throws
     * IllegalStateException here.
     */
    private void appendJoins() {
        for (Map.Entry<String, Join> joinEntry : joins.entrySet()) {
            Join join = joinEntry.getValue();
            switch (join.type) {
                case LEFT_OUTER:
                    appendOnJoin("LEFT", join);
                    break;
                case INNER:
                    appendOnJoin("INNER", join);
                    break;
                default:
                    throw new IllegalStateException("Join type \"" + join.type.toString() + "\" is not supported");
            }
        }
    }

    /**
     * Writes, for example, LEFT JOIN Account AS Account1 ON Account1.<leftTableColumnName> =
     * Contact.<rightTableColumnName>. The first column belongs to the joined table, and the second
     * belongs to the table the join hangs from.
     */
    private void appendOnJoin(String joinType, Join join) {
        String joinedTableAlias = SQLQueryBuilder.escapeKeywords(join.joinedTableAlias);
        sql.append(" ")
                .append(joinType)
                .append(" ").append("JOIN").append(" ")
                .append(SQLQueryBuilder.escapeKeywords(join.joinedTableName)).append(" ")
                .append("AS").append(" ").append(joinedTableAlias).append(" ")
                .append("ON").append(" ")
                .append(joinedTableAlias)
                .append(".")
                .append(SQLQueryBuilder.escapeKeywords(join.leftTableColumnName))
                .append(" ").append("=").append(" ")
                .append(SQLQueryBuilder.escapeKeywords(join.tableAlias))
                .append(".")
                .append(SQLQueryBuilder.escapeKeywords(join.rightTableColumnName));
    }

    private void appendWhere() {
        // The filter builder receives this builder and the root table name, and writes the WHERE
        // clause into the same buffer.
        SQLQueryFilterBuilder filterBuilder = new SQLQueryFilterBuilder(sql, query.getFilters(), expressionBuilder, entitySchemaManager);
        filterBuilder.setSelectBuilder(this);
        filterBuilder.setRootTableName(getRootTableName());
        filterBuilder.appendWhere();
    }

    /**
     * Gets <see cref="DataValueType"/> by query expression type.
     *
     * @return Data value type.
     */
    private DataValueType getDataValueType(QueryExpression queryExpression) {
        // Only a direct column of the root schema gets a type. Lookup paths and other expressions
        // yield null.
        DataValueType result = null;
        if (queryExpression instanceof QueryColumnExpression) {
            QueryColumnExpression queryColumnExpression = (QueryColumnExpression) queryExpression;
            EntitySchema rootEntitySchema = getRootEntitySchema();
            String columnPath = queryColumnExpression.getColumnPath();
            if (rootEntitySchema.hasColumn(columnPath))
                result = DataValueType.getByEntitySchemaColumn(rootEntitySchema, columnPath);
        }
        return result;
    }

    private void appendOrder() {
        // Sorts by order position in ascending order, so a column at position 1 comes before a
        // column at position 2. Any direction other than ASC is written as DESC.
        if (orderColumns.size() == 0) return;

        Collections.sort(orderColumns, (lhs, rhs) -> lhs.getOrderPosition() - rhs.getOrderPosition());

        boolean hasOrderExpression = false;
        sql.append(" ").append("ORDER BY").append(" ");

        for (QueryColumn column : orderColumns) {
            if (hasOrderExpression)
                sql.append(", ");

            hasOrderExpression = true;
            QueryExpression expression = column.getExpression();
            DataValueType dataValueType = getDataValueType(expression);

            expressionBuilder.tryAppendQueryExpressionByType(expression, dataValueType);
            sql.append(" ");

            if (column.getOrderDirection() == QueryOrderDirection.ASC)
                sql.append("ASC");
            else {
                sql.append("DESC");
            }
        }
    }

    private void appendPaging() {
        // With a limit of 10 and no offset, this writes " LIMIT 10". With an offset of 20 and no
        // limit, it writes " LIMIT -1 OFFSET 20".
        int rowOffset = query.getRowsOffset();
        if (query.hasRowsLimit())
            sql.append(" ").append("LIMIT").append(" ").append(query.getRowCount());
        else if (rowOffset > 0)
            sql.append(" ").append("LIMIT").append(" ").append(-1);

        // OFFSET is written only when positive; without a row limit it follows LIMIT -1.
        if (rowOffset > 0)
            sql.append(" ").append("OFFSET").append(" ").append(rowOffset);
    }

    /**
     * Columns are resolved before filters, so column joins take the lower alias suffixes. The
     * cache is handed over only after every path has been resolved.
     */
    private void initialize() {
        QueryFilterGroup filters = query.getFilters();

        initializeColumns();

        if (!SQLQueryFilterBuilder.isFilterGroupEmpty(filters)) {
            initializeFilters(filters);
        }

        expressionBuilder.setColumnsInfo(columnsInfo);
    }

    /**
     * These accessors return the live objects, not copies, so nested and filter builders see and
     * change the same state.
     */
    StringBuilder getSqlText() {
        return sql;
    }

    public SelectQuery getQuery() {
        return query;
    }

    SQLQueryExpressionBuilder getExpressionBuilder() {
        return expressionBuilder;
    }

    EntitySchemaManager getEntitySchemaManager() {
        return entitySchemaManager;
    }

    Map<String, SQLQueryBuilder.ColumnInfo> getColumnsInfo() {
        return columnsInfo;
    }

    Map<String, Integer> getTableAliasesCounter() {
        return tableAliasesCounter;
    }

    Map<String, Join> getJoins() {
        return joins;
    }

    List<QueryColumn> getOrderColumns() {
        return orderColumns;
    }

    String getRootTableAlias() {
        return rootTableAlias;
    }

    /**
     * initialize must run first, because the joins and column aliases are only known after it. The
     * append calls follow SQL clause order.
     */
    public void build() {
        initialize();
        sql.append("SELECT");
        if (query.isDistinct()) {
            sql.append(" ").append("DISTINCT");
        }
        appendColumns();
        appendFrom();
        appendJoins();
        if (!SQLQueryFilterBuilder.isFilterGroupEmpty(query.getFilters())) {
            appendWhere();
        }
        appendOrder();
        appendPaging();
    }

    /**
     * For a builder that shares a buffer, this text also contains the parent's SQL.
     */
    public String getSqlString() {
        return sql.toString();
    }

    /**
     * One join. tableAlias is the alias the join hangs from, and joinedTableAlias is the new
     * table's alias.
     */
    private static class Join {
        JoinType type;
        String tableAlias;
        String joinedTableAlias;
        String joinedTableName;
        String leftTableColumnName;
        String rightTableColumnName;

        Join(JoinType type,
             String leftTableAlias,
             String rightTableAlias,
             String rightTableName,
             String leftTableColumnName,
             String rightTableColumnName) {
            this.type = type;
            this.tableAlias = leftTableAlias;
            this.joinedTableAlias = rightTableAlias;
            this.joinedTableName = rightTableName;
            this.leftTableColumnName = leftTableColumnName;
            this.rightTableColumnName = rightTableColumnName;
        }
    }

    /**
     * All five types can be parsed from symbols, but appendJoins renders only INNER and
     * LEFT_OUTER.
     */
    private enum JoinType {
        INNER,
        LEFT_OUTER,
        RIGHT_OUTER,
        FULL_OUTER,
        CROSS
    }
}
