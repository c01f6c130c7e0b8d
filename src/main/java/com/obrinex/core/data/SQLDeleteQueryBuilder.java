/*
 * Turns a DeleteQuery into SQL DELETE text for the query's root entity table. build first runs
 * initialize, which walks the filter tree and records one ColumnInfo per column path. It then
 * gives that map to the expression builder. Only after that does it write "DELETE FROM [table]"
 * and, when filters exist, a WHERE clause. The expression and filter builders write into the same
 * StringBuilder as this class, so the text comes out in call order.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SQLDeleteQueryBuilder {
    /**
     * Keyed by the column path as written in the filter. Every entry uses the entity name as its
     * table alias, because the statement touches a single table.
     */
    private Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo = new HashMap<>();
    private final DeleteQuery query;
    private final EntitySchemaManager entitySchemaManager;
    private final StringBuilder sql;
    private final SQLQueryExpressionBuilder expressionBuilder;

    SQLDeleteQueryBuilder(DeleteQuery query, EntitySchemaManager entitySchemaManager) {
        this.query = query;
        this.entitySchemaManager = entitySchemaManager;
        this.sql = new StringBuilder(120);
        this.expressionBuilder = new SQLQueryExpressionBuilder(this.sql);
    }

    private void initialize() {
        QueryFilterGroup filters = this.query.getFilters();
        if (!SQLQueryFilterBuilder.isFilterGroupEmpty(filters)) {
            this.initializeFilters(filters);
        }

        // Runs even without filters, so the expression builder always receives a map, which may be
        // empty.
        this.expressionBuilder.setColumnsInfo(this.columnsInfo);
    }

    private void initializeFilters(QueryFilterGroup filters) {
        List<QueryColumnExpression> filterColumnExpressions = SQLQueryBuilder.tryGetColumnExpressionsFromFilter(filters);
        for (QueryColumnExpression columnExpression : filterColumnExpressions) {
            this.processColumnExpression(columnExpression);
        }
    }

    private EntitySchema getRootEntitySchema() {
        return this.entitySchemaManager.get(this.query.getEntityName());
    }

    private void processColumnExpression(QueryColumnExpression columnExpression) {
        // A path used by several filters is resolved once, and the first entry is kept.
        SQLQueryBuilder.ColumnInfo columnInfo = this.columnsInfo.get(columnExpression.getColumnPath());
        if (columnInfo != null) {
            return;
        }

        String fullColumnPath = columnExpression.getColumnPath();
        boolean isLookupSubColumn = ColumnUtils.isLookupSubColumn(fullColumnPath);
        // The statement has no joins, so a lookup sub-column path is rejected with
        // IllegalStateException and only root-table columns can be filtered.
        if (isLookupSubColumn) {
            throw new IllegalStateException("Lookup path is not available in delete query");
        }

        // A lookup column is mapped to its related column name through ColumnUtils, and any other
        // column keeps its path.
        String columnPath = this.getRootEntitySchema().isLookupColumn(fullColumnPath)
                ? ColumnUtils.getRelatedColumnName(fullColumnPath)
                : fullColumnPath;

        columnInfo = new SQLQueryBuilder.ColumnInfo(this.query.getEntityName(), columnPath);
        this.columnsInfo.put(columnExpression.getColumnPath(), columnInfo);
    }

    private void appendWhere() {
        SQLQueryFilterBuilder filterBuilder = new SQLQueryFilterBuilder(
                this.sql, this.query.getFilters(), this.expressionBuilder, this.entitySchemaManager);
        filterBuilder.setRootTableName(this.query.getEntityName());
        filterBuilder.appendWhere();
    }

    /**
     * Each instance builds one statement: sql is a field, and a repeated call appends onto the
     * earlier text.
     */
    public String build() {
        this.initialize();

        this.sql.append("DELETE");

        String rootEntityName = this.query.getEntityName();
        SQLQueryBuilder.appendFrom(this.sql, rootEntityName);

        // With no filters no WHERE clause is written, so the statement applies to every row of the
        // table.
        if (!SQLQueryFilterBuilder.isFilterGroupEmpty(this.query.getFilters())) {
            this.appendWhere();
        }

        return this.sql.toString();
    }
}
