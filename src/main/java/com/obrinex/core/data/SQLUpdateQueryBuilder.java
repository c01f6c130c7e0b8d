/*
 * Builds an UPDATE statement of the form "UPDATE table SET col = expr, ... WHERE ...". Filter
 * column paths are resolved first, and the entity name itself is used as their table alias. Lookup
 * paths are rejected. Each instance owns a new buffer, and build() appends to it and returns the
 * text, so build() is meant to run once.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryColumnValues;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLUpdateQueryBuilder {
    private final UpdateQuery query;
    private final EntitySchemaManager entitySchemaManager;
    private final StringBuilder sql;
    private final SQLQueryExpressionBuilder expressionBuilder;
    /**
     * Holds the resolved filter columns, which initialize hands to the expression builder before
     * the WHERE clause is written.
     */
    private Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo = new HashMap<>();

    public SQLUpdateQueryBuilder(UpdateQuery query, EntitySchemaManager entitySchemaManager) {
        this.query = query;
        this.entitySchemaManager = entitySchemaManager;
        sql = new StringBuilder(120);
        expressionBuilder = new SQLQueryExpressionBuilder(sql);
    }

    private boolean hasFilters() {
        return !SQLQueryFilterBuilder.isFilterGroupEmpty(query.getFilters());
    }

    private void initialize() {
        if (hasFilters())
            initializeFilters();
        expressionBuilder.setColumnsInfo(columnsInfo);
    }

    private void initializeFilters() {
        QueryFilterGroup filterGroup = query.getFilters();
        List<QueryColumnExpression> expressions = SQLQueryBuilder.tryGetColumnExpressionsFromFilter(filterGroup);
        for (QueryColumnExpression expression : expressions) {
            processColumnExpression(expression);
        }
    }

    private EntitySchema getRootEntitySchema() {
        String entityName = query.getEntityName();
        return entitySchemaManager.get(entityName);
    }

    /**
     * A path through lookups throws IllegalStateException. A lookup column on the root is renamed
     * to its related column, and its alias is the entity name, because UPDATE uses no table alias.
     */
    private void processColumnExpression(QueryColumnExpression queryColumnExpression) {
        SQLQueryBuilder.ColumnInfo result = columnsInfo.get(queryColumnExpression.getColumnPath());
        if (result != null) {
            return;
        }
        String queryColumnPath = queryColumnExpression.getColumnPath();
        if (ColumnUtils.isLookupSubColumn(queryColumnPath))
            throw new IllegalStateException("Lookup path is not available in update query");

        String rootColumnName = getRootEntitySchema().isLookupColumn(queryColumnPath)
                ? ColumnUtils.getRelatedColumnName(queryColumnPath)
                : queryColumnPath;
        SQLQueryBuilder.ColumnInfo columnInfo = new SQLQueryBuilder.ColumnInfo(query.getEntityName(), rootColumnName);
        columnsInfo.put(queryColumnExpression.getColumnPath(), columnInfo);
    }

    private void appendWhere() {
        SQLQueryFilterBuilder filterBuilder = new SQLQueryFilterBuilder(sql, query.getFilters(), expressionBuilder, entitySchemaManager);
        filterBuilder.setRootTableName(query.getEntityName());
        filterBuilder.appendWhere();
    }

    /**
     * Writes each entry as an escaped column name, " = ", and its value expression, with ", "
     * between entries. The values are written by a separate expression builder on the same buffer,
     * with no column map set.
     */
    private void appendColumnValues() {
        QueryColumnValues queryColumnValues = query.getColumnValues();
        EntitySchema rootEntitySchema = getRootEntitySchema();

        boolean first = true;
        SQLQueryExpressionBuilder expressionBuilder = new SQLQueryExpressionBuilder(sql);
        for (Map.Entry<String, QueryExpression> valueEntry : queryColumnValues.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            String columnName = valueEntry.getKey();
            if (rootEntitySchema.isLookupColumn(columnName)) {
                columnName = ColumnUtils.getRelatedColumnName(columnName);
            }

            SQLQueryBuilder.escapeKeywords(sql, columnName);
            sql.append(" = ");
            QueryExpression queryExpression = valueEntry.getValue();
            expressionBuilder.appendQueryExpression(queryExpression);
            first = false;
        }
    }

    /**
     * Filters are resolved before any text is appended, and WHERE is written only when the filter
     * group is not empty.
     */
    public String build() {
        initialize();
        sql.append("UPDATE").append(" ");
        String tableName = query.getEntityName();
        SQLQueryBuilder.escapeKeywords(sql, tableName);
        sql.append(" ").append("SET").append(" ");
        appendColumnValues();

        if (hasFilters())
            appendWhere();
        return sql.toString();
    }
}
