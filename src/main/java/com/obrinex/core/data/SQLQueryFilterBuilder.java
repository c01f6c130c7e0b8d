/*
 * Turns a QueryFilterGroup tree into the WHERE clause of an SQL query by appending text to a
 * StringBuilder passed in at construction. appendWhere writes the WHERE keyword and walks the
 * group, joining enabled items with the group's AND/OR operator and wrapping nested groups in
 * parentheses. Each leaf filter kind (compare, IS NULL, BETWEEN, IN, EXISTS) goes to its own
 * append method, while columns and parameters are rendered by SQLQueryExpressionBuilder. Compare
 * filters with a date or hour macro on the right become two-sided range conditions. EXISTS filters
 * build a correlated sub-select whose outer alias comes from the parent select builder if one was
 * set, otherwise from rootTableName, so one of the two setters has to run before appendWhere when
 * such filters are present.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BaseQueryFilter;
import com.obrinex.core.data.query.QueryBetweenFilter;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryExistsFilter;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.QueryInFilter;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.data.query.QueryLogicalOperatorType;
import com.obrinex.core.data.query.QueryMacrosType;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/**
 * WHERE builder for SQL database.
 * Builds WHERE queries from QueryFilter
 * objects using existing query parameters
 * or query expressions.
 */
class SQLQueryFilterBuilder {

    /**
     * Root table name.
     * Must be specified for EXISTS filter query.
     */
    private String rootTableName;

    /**
     * Top level select builder for current builder.
     */
    private SQLSelectQueryBuilder selectBuilder = null;

    /**
     * Only stores the four arguments; the parent select builder and root table name are supplied
     * afterwards through the setters.
     */
    SQLQueryFilterBuilder(
            StringBuilder sql,
            QueryFilterGroup filters,
            SQLQueryExpressionBuilder expressionBuilder,
            EntitySchemaManager entitySchemaManager) {
        this.sql = sql;
        this.filters = filters;
        this.expressionBuilder = expressionBuilder;
        this.entitySchemaManager = entitySchemaManager;
    }

    /**
     * Provided query.
     */
    private StringBuilder sql;

    /**
     * Query filters.
     */
    private QueryFilterGroup filters;

    /**
     * Query expression builder.
     */
    private SQLQueryExpressionBuilder expressionBuilder;

    /**
     * Entity schema manager
     */
    private EntitySchemaManager entitySchemaManager;

    /**
     * @param filters Query filter group.
     */
    private void appendFiltersExpression(QueryFilterGroup filters) {
        // Items are written in the map's iteration order, so the filter order in the SQL follows
        // whatever ordering the group's map keeps.
        Map<String, QueryFilter> items = filters.getItems();
        // Any operator value other than AND produces OR.
        String op = filters.getLogicalOperation() == QueryLogicalOperatorType.AND ? "AND" : "OR";
        // i counts items actually written, not items visited, so skipped filters never cause a
        // leading or doubled operator; for items A (disabled), B and C under OR the output is "B
        // OR C".
        int i = 0;
        for (Map.Entry<String, QueryFilter> e : items.entrySet()) {
            // Disabled leaf filters are skipped, and so is a nested group with no enabled content,
            // because isFilterEnabled treats such groups as disabled.
            if (!isFilterEnabled(e.getValue())) {
                continue;
            }
            if (i != 0) {
                sql.append(" ").append(op).append(" ");
            }
            i++;
            appendFilterExpression(e.getValue());
        }
    }

    /**
     * @param filter Query filter.
     */
    private void appendFilterExpression(QueryFilter filter) {
        if (filter instanceof QueryFilterGroup) {
            QueryFilterGroup filterGroup = (QueryFilterGroup) filter;
            // A null, disabled or itemless nested group, or one with no enabled item, writes nothing,
            // not even the parentheses.
            if (isFilterGroupEmpty(filterGroup)) {
                return;
            }

            // The parentheses keep the nested group's own operator intact, so an AND group holding
            // A and an OR group of B and C yields "A AND (B OR C)".
            sql.append("(");
            appendFiltersExpression(filterGroup);
            sql.append(")");
        } else if (filter instanceof QueryCompareFilter) {
            appendCompareFilterExpression((QueryCompareFilter) filter);
        } else if (filter instanceof QueryIsNullFilter) {
            appendIsNullFilterExpression((QueryIsNullFilter) filter);
        } else if (filter instanceof QueryBetweenFilter) {
            appendBetweenFilterExpression((QueryBetweenFilter) filter);
        } else if (filter instanceof QueryInFilter) {
            appendInFilterExpression((QueryInFilter) filter);
        } else if (filter instanceof QueryExistsFilter) {
            appendQueryExistsFilterExpression((QueryExistsFilter) filter);
        } else {
            // Any filter class not handled by the branches above stops the build with its class
            // name in the message.
            throw new IllegalStateException(String.format("Unsupported filter expression. Filter class name is %s", filter.getClass().getName()));
        }
    }

    /**
     * @param compareFilter Compare filter.
     */
    private void appendCompareFilterExpression(QueryCompareFilter compareFilter) {
        // The right side is checked for null before the macro test, because the macro branch reads
        // its function type.
        QueryExpression rightExpression = compareFilter.getRightExpression();
        if (rightExpression == null) {
            throw new IllegalStateException("Invalid 'Compare' filter. Right expression must be specified");
        }
        // Only a function expression whose type is MACROS takes the macro path; any other function
        // expression is compared with the normal operator mapping.
        if (rightExpression instanceof QueryFunctionExpression) {
            QueryFunctionExpression functionExpression = (QueryFunctionExpression) rightExpression;
            if (functionExpression.getFunctionType() == QueryFunctionType.MACROS) {
                appendCompareFilterMacrosExpression(compareFilter);
                return;
            }
        }
        appendCompareFilterExpressionByComparisonType(compareFilter);
    }

    /**
     * @param compareFilter Compare filter with a macros right expression.
     */
    private void appendCompareFilterMacrosExpression(QueryCompareFilter compareFilter) {
        // For the date and hour macros the filter's own comparison type is not consulted; the
        // macro alone decides the operators.
        QueryExpression leftExpression = compareFilter.getLeftExpression();
        QueryFunctionExpression rightExpression = (QueryFunctionExpression) compareFilter.getRightExpression();
        QueryMacrosType macrosType = rightExpression.getMacrosType();
        switch (macrosType) {
            case TODAY: {
                // TODAY compares with "=" and asks for the left side as a DATE value, so a
                // timestamp column is matched on its date part against the macro, whose type is
                // left null.
                appendCompareExpression(leftExpression, rightExpression, "=", DataValueType.DATE, null);
                break;
            }
            case NEXT_N_DAYS: {
                // NEXT_N_DAYS becomes "left > today AND left <= macro", so today itself is
                // excluded and the macro expression supplies the upper bound.
                appendCompareFilterMacrosExpressionDate(leftExpression, getTodayDateFunctionExpression(), ">", rightExpression, "<=");
                break;
            }
            case PREVIOUS_N_DAYS: {
                // PREVIOUS_N_DAYS becomes "left >= macro AND left < today", the mirror image: the
                // macro is the lower bound and today is excluded.
                appendCompareFilterMacrosExpressionDate(leftExpression, rightExpression, ">=", getTodayDateFunctionExpression(), "<");
                break;
            }
            case NEXT_N_HOURS: {
                // Hour variants follow the same pattern with the CURRENT_HOUR macro in place of
                // TODAY and an hour-truncated left side.
                appendCompareFilterMacrosExpressionHour(leftExpression, getCurrentHourFunctionExpression(), ">", rightExpression, "<=");
                break;
            }
            case PREVIOUS_N_HOURS: {
                appendCompareFilterMacrosExpressionHour(leftExpression, rightExpression, ">=", getCurrentHourFunctionExpression(), "<");
                break;
            }
            case CURRENT_USER_CONTACT:
            case CURRENT_USER: {
                // User macros take the ordinary comparison path, so the filter's comparison type
                // applies and the macro is rendered as the right operand.
                appendCompareFilterExpressionByComparisonType(compareFilter);
                break;
            }
            default: {
                // Any other macro, including CURRENT_HOUR used directly as a right side, is
                // rejected for compare filters.
                throw new IllegalStateException(String.format("Macros type \"%s\" is not supported in 'Compare' filter", rightExpression.getMacrosType().toString()));
            }
        }
    }

    /**
     * Appends a date range condition compared by date.
     *
     * @param leftExpression Compared expression.
     * @param rightLessExpression Lower bound expression.
     * @param lessOp Lower bound comparison operator.
     * @param rightGreaterExpression Upper bound expression.
     * @param greaterOp Upper bound comparison operator.
     */
    private void appendCompareFilterMacrosExpressionDate(QueryExpression leftExpression,
                                                         QueryFunctionExpression rightLessExpression,
                                                         String lessOp,
                                                         QueryFunctionExpression rightGreaterExpression,
                                                         String greaterOp) {
        // The parentheses keep both bounds together when the surrounding group joins filters with
        // OR.
        sql.append("(");
        // Both bounds render the left side as a DATE and pass no type for the right side; the
        // "less" expression is the lower bound despite the operator names.
        appendCompareExpression(leftExpression, rightLessExpression, lessOp, DataValueType.DATE, null);
        sql.append(" ").append("AND").append(" ");
        appendCompareExpression(leftExpression, rightGreaterExpression, greaterOp, DataValueType.DATE, null);
        sql.append(")");
    }

    /**
     * Appends a range condition compared by hour.
     *
     * @param leftExpression Compared expression.
     * @param rightLessExpression Lower bound expression.
     * @param lessOp Lower bound comparison operator.
     * @param rightGreaterExpression Upper bound expression.
     * @param greaterOp Upper bound comparison operator.
     */
    private void appendCompareFilterMacrosExpressionHour(QueryExpression leftExpression,
                                                         QueryFunctionExpression rightLessExpression,
                                                         String lessOp,
                                                         QueryFunctionExpression rightGreaterExpression,
                                                         String greaterOp) {
        sql.append("(");
        // The format pattern keeps year, month, day and hour and zeroes minutes and seconds, so
        // values at 14:05 and 14:37 on the same day compare as the same hour.
        expressionBuilder.appendSTRFTime("%Y-%m-%d %H:00:00", leftExpression);
        sql.append(" ").append(lessOp).append(" ");
        // Unlike the date range, the bound expressions are appended without a requested value
        // type.
        expressionBuilder.appendQueryExpression(rightLessExpression);
        sql.append(" ").append("AND").append(" ");
        expressionBuilder.appendSTRFTime("%Y-%m-%d %H:00:00", leftExpression);
        sql.append(" ").append(greaterOp).append(" ");
        expressionBuilder.appendQueryExpression(rightGreaterExpression);
        sql.append(")");
    }

    /**
     * @return TODAY macros QueryFunctionExpression
     */
    private QueryFunctionExpression getTodayDateFunctionExpression() {
        // Each call returns a new expression, so the range helpers never share a macro instance
        // between filters.
        return new QueryFunctionExpression()
                .setFunctionType(QueryFunctionType.MACROS)
                .setMacrosType(QueryMacrosType.TODAY);
    }

    /**
     * @return CURRENT_HOUR macros QueryFunctionExpression
     */
    private QueryFunctionExpression getCurrentHourFunctionExpression() {
        return new QueryFunctionExpression()
                .setFunctionType(QueryFunctionType.MACROS)
                .setMacrosType(QueryMacrosType.CURRENT_HOUR);
    }

    /**
     * @param compareFilter Compare filter.
     */
    private void appendCompareFilterExpressionByComparisonType(QueryCompareFilter compareFilter) {
        // This check covers ordinary comparisons and the user macros, which both reach this
        // method.
        QueryExpression leftExpression = compareFilter.getLeftExpression();
        if (leftExpression == null) {
            throw new IllegalStateException("Invalid 'Compare' filter. Left expression must be specified");
        }
        QueryExpression rightExpression = compareFilter.getRightExpression();
        QueryComparisonType comparisonType = compareFilter.getComparisonType();
        // Plain operators map one to one; the CONTAIN family becomes LIKE, with a leading and
        // trailing wildcard for CONTAIN, only a trailing one for START_WITH and only a leading one
        // for END_WITH, the NOT variants adding the negation flag.
        switch (comparisonType) {
            case EQUAL: {
                appendCompareExpression(leftExpression, rightExpression, "=");
                break;
            }
            case NOT_EQUAL: {
                appendCompareExpression(leftExpression, rightExpression, "<>");
                break;
            }
            case GREATER: {
                appendCompareExpression(leftExpression, rightExpression, ">");
                break;
            }
            case GREATER_OR_EQUAL: {
                appendCompareExpression(leftExpression, rightExpression, ">=");
                break;
            }
            case LESS: {
                appendCompareExpression(leftExpression, rightExpression, "<");
                break;
            }
            case LESS_OR_EQUAL: {
                appendCompareExpression(leftExpression, rightExpression, "<=");
                break;
            }
            case CONTAIN: {
                appendCompareContainExpression(leftExpression, rightExpression, true, true, false);
                break;
            }
            case NOT_CONTAIN: {
                appendCompareContainExpression(leftExpression, rightExpression, true, true, true);
                break;
            }
            case START_WITH: {
                appendCompareContainExpression(leftExpression, rightExpression, false, true, false);
                break;
            }
            case NOT_START_WITH: {
                appendCompareContainExpression(leftExpression, rightExpression, false, true, true);
                break;
            }
            case END_WITH: {
                appendCompareContainExpression(leftExpression, rightExpression, true, false, false);
                break;
            }
            case NOT_END_WITH: {
                appendCompareContainExpression(leftExpression, rightExpression, true, false, true);
                break;
            }
            // Any other comparison type appends nothing for this filter.
            default:
                break;
        }
    }

    /**
     * @param leftExpression Compare filter left expression.
     * @param rightExpression Compare filter right expression.
     * @param op Comparison operator.
     */
    private void appendCompareExpression(QueryExpression leftExpression,
                                         QueryExpression rightExpression,
                                         String op) {
        // A value type is inferred only when the right side is a parameter, and then both sides
        // are rendered with the parameter's type; otherwise both types stay null.
        DataValueType leftValueType = null;
        DataValueType rightValueType = null;
        if (rightExpression instanceof QueryParameterExpression) {
            QueryParameterExpression parameterExpression = (QueryParameterExpression) rightExpression;
            leftValueType = parameterExpression.getParameter().getDataValueType();
            rightValueType = leftValueType;
        }
        appendCompareExpression(leftExpression, rightExpression, op, leftValueType, rightValueType);
    }

    /**
     * @param leftExpression Compare filter left expression.
     * @param rightExpression Compare filter right expression.
     * @param op Comparison operator.
     * @param leftValueType Expected left filter expression value type.
     * @param rightValueType Expected right filter expression value type.
     */
    private void appendCompareExpression(QueryExpression leftExpression,
                                         QueryExpression rightExpression,
                                         String op,
                                         DataValueType leftValueType,
                                         DataValueType rightValueType) {
        // Output is "left op right" with single spaces, each side rendered with its requested
        // type.
        expressionBuilder.tryAppendQueryExpressionByType(leftExpression, leftValueType);
        sql.append(" ").append(op).append(" ");
        expressionBuilder.tryAppendQueryExpressionByType(rightExpression, rightValueType);
    }

    /**
     * Appends contain filter expression.
     *
     * @param leftExpression Compare filter left expression.
     * @param rightExpression Compare filter right expression.
     * @param prependWildcard Add leading wildcard.
     * @param appendWildcard Add trailing wildcard.
     * @param not Negate filter condition.
     */
    private void appendCompareContainExpression(QueryExpression leftExpression,
                                                QueryExpression rightExpression,
                                                boolean prependWildcard,
                                                boolean appendWildcard,
                                                boolean not) {
        // The left side is rendered without a requested type, so no conversion is asked for before
        // LIKE.
        expressionBuilder.appendQueryExpression(leftExpression);
        sql.append(" ");
        if (not) {
            sql.append("NOT").append(" ");
        }
        sql.append("LIKE").append(" ");
        // The pattern is assembled in a local buffer and appended as a single value through
        // SQLQueryBuilder.appendValue, so the wildcards become part of the literal; CONTAIN with
        // "abc" yields the value %abc%, and NOT_START_WITH with "abc" yields NOT LIKE with abc%.
        StringBuilder sb = new StringBuilder();
        if (prependWildcard) {
            sb.append("%");
        }
        if (rightExpression instanceof QueryParameterExpression) {
            QueryParameterExpression rightExpr = (QueryParameterExpression) rightExpression;
            Object value = rightExpr.getParameter().getValue();
            // The parameter value is cast to String, so a non-String value fails with
            // ClassCastException.
            sb.append((String) value);
        } else {
            throw new IllegalStateException("Invalid query right parameter expression, must be QueryParameterExpression");
        }
        if (appendWildcard) {
            sb.append("%");
        }
        SQLQueryBuilder.appendValue(sql, sb.toString());
    }

    /**
     * @param nullFilter Is null filter.
     */
    private void appendIsNullFilterExpression(QueryIsNullFilter nullFilter) {
        QueryExpression expression = nullFilter.getLeftExpression();
        expressionBuilder.appendQueryExpression(expression);
        sql.append(" ").append("IS").append(" ");
        // isNull true yields "IS NULL"; false inserts NOT for "IS NOT NULL".
        if (!nullFilter.isNull()) {
            sql.append("NOT").append(" ");
        }
        sql.append("NULL");
    }

    /**
     * @param filter Between filter.
     */
    private void appendBetweenFilterExpression(QueryBetweenFilter filter) {
        final QueryExpression leftExpression = filter.getLeftExpression();
        final QueryExpression rightLessExpression = filter.getRightLessExpression();
        final QueryExpression rightGreaterExpression = filter.getRightGreaterExpression();

        if (leftExpression == null || rightLessExpression == null || rightGreaterExpression == null) {
            throw new IllegalStateException("Invalid 'Between' filter expression. It must have leftExpression, rightLessExpression and rightGreaterExpression");
        }

        // The value type comes only from the lower bound; when that is a parameter its type is
        // applied to the left side and both bounds, and the upper bound's own type is never read.
        DataValueType valueType = null;
        if (rightLessExpression instanceof QueryParameterExpression) {
            QueryParameterExpression parameterExpression = (QueryParameterExpression) rightLessExpression;
            valueType = parameterExpression.getParameter().getDataValueType();
        }

        expressionBuilder.tryAppendQueryExpressionByType(leftExpression, valueType);
        sql.append(" ").append("BETWEEN").append(" ");
        expressionBuilder.tryAppendQueryExpressionByType(rightLessExpression, valueType);
        sql.append(" ").append("AND").append(" ");
        expressionBuilder.tryAppendQueryExpressionByType(rightGreaterExpression, valueType);
    }

    /**
     * @param filter IN filter.
     */
    private void appendInFilterExpression(QueryInFilter filter) {
        final List<QueryParameterExpression> rightExpressions = filter.getRightExpressions();
        // An empty value list is rejected because "IN ()" is not valid SQL.
        if (rightExpressions.size() == 0) {
            throw new IllegalStateException("Invalid 'Include' filter expression. It must have rightExpressions");
        }

        // The first value's parameter type is used for the left side and every value in the list;
        // a null first element leaves the type null.
        QueryParameterExpression firstParamExpr = rightExpressions.get(0);
        DataValueType valueType = firstParamExpr != null
                ? firstParamExpr.getParameter().getDataValueType()
                : null;

        QueryExpression leftExpression = filter.getLeftExpression();
        if (leftExpression == null) {
            throw new IllegalStateException("Invalid 'Include' filter expression. It must have leftExpression");
        }

        expressionBuilder.tryAppendQueryExpressionByType(leftExpression, valueType);
        sql.append(" ");
        // Only NOT_EQUAL negates; every other comparison type gives a plain IN.
        if (filter.getComparisonType() == QueryComparisonType.NOT_EQUAL) {
            sql.append("NOT").append(" ");
        }
        sql.append("IN").append(" (");
        // Same separator counting as in groups: three values give "left IN (a, b, c)".
        int i = 0;
        for (QueryParameterExpression expression : rightExpressions) {
            if (i != 0) {
                sql.append(", ");
            }
            i++;
            expressionBuilder.tryAppendQueryExpressionByType(expression, valueType);
        }
        sql.append(")");
    }

    /**
     * @param filter Exist filter.
     */
    private void appendQueryExistsFilterExpression(QueryExistsFilter filter) {

        // The left column path must split into exactly two parts: the first describes the related
        // sub-schema and how it links back, the second is the column selected by the sub-query.
        if (!(filter.getLeftExpression() instanceof QueryColumnExpression)) {
            throw new IllegalStateException("Invalid left expression type in 'Exists' filter, must be QueryColumnExpression");
        }
        String leftColumnPath = ((QueryColumnExpression) filter.getLeftExpression()).getColumnPath();

        List<String> leftColumnPathParsedList = ColumnUtils.splitLookupPathColumns(leftColumnPath);
        if (leftColumnPathParsedList.size() != 2) {
            throw new IllegalStateException("Invalid left column path in 'Exists' filter");
        }

        String rootColumnPath = leftColumnPathParsedList.get(0);
        String leftColumnName = leftColumnPathParsedList.get(1);

        // The matcher groups read below give the sub-schema name, the linking column inside the
        // sub-schema, and an optional column of the outer table.
        Matcher oppositeColumnMatcher = SQLQueryBuilder.getOppositeColumnMatcher(rootColumnPath);
        if (!oppositeColumnMatcher.matches()) {
            throw new IllegalStateException("Invalid opposite column path in 'Exists' filter");
        }

        // Only NOT_EXISTS adds NOT; any other comparison type produces a plain EXISTS.
        if (filter.getComparisonType() == QueryComparisonType.NOT_EXISTS) {
            sql.append("NOT").append(" ");
        }
        sql.append("EXISTS").append(" (");

        String subSchemaName = oppositeColumnMatcher.group(1);
        EntitySchema schema = entitySchemaManager.get(subSchemaName);
        // The linking column is turned into its table column name through the sub-schema.
        String column = ColumnUtils.getTableColumnName(oppositeColumnMatcher.group(2), schema);
        String columnName = oppositeColumnMatcher.group(3);
        // When the outer column group is empty, the sub-schema's primary column name is used as
        // the outer column.
        if (StringUtils.isEmpty(columnName)) {
            columnName = schema.getPrimaryColumnName();
        }
        SQLSelectQueryBuilder builder = getExistsFilterSubSelectBuilder(filter, leftColumnName, subSchemaName, column, columnName);
        // The sub-select is built between the opening and closing parenthesis; without a parent
        // select builder the same sql buffer is handed to the sub-builder explicitly.
        builder.build();
        sql.append(")");
    }

    /**
     * @param filter Exists filter.
     * @param leftColumnName Left column name.
     * @param subSchemaName Sub query schema name.
     * @param column Sub query column.
     * @param columnName Sub query column name.
     * @return Exists sub query builder.
     */
    private SQLSelectQueryBuilder getExistsFilterSubSelectBuilder(QueryExistsFilter filter,
                                                                  String leftColumnName,
                                                                  String subSchemaName,
                                                                  String column,
                                                                  String columnName) {
        // The sub-query selects the second path part from the sub-schema and is correlated with
        // the outer row by a compare filter added below.
        SelectQuery subQuery = new SelectQuery(subSchemaName).addColumn(leftColumnName);
        String tableAlias;
        SQLSelectQueryBuilder builder;
        // With a parent select builder the sub-query nests under it and correlates against its
        // root alias; otherwise rootTableName is the outer alias, so setRootTableName is needed in
        // that case.
        if (selectBuilder != null) {
            tableAlias = selectBuilder.getRootTableAlias();
            builder = new SQLSelectQueryBuilder(subQuery, selectBuilder);
        } else {
            tableAlias = rootTableName;
            builder = new SQLSelectQueryBuilder(subQuery, entitySchemaManager, sql);
        }
        Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo = builder.getColumnsInfo();
        // Column info entries are put straight into the sub-builder's map under synthetic keys,
        // and the correlation filter refers to them by those keys: the left key names the linking
        // column under the sub-query's alias, and the right key names the outer column under the
        // outer alias.
        SQLQueryBuilder.ColumnInfo leftColumnInfo = new SQLQueryBuilder.ColumnInfo(builder.getRootTableAlias(), column);

        // Suffixing the keys and the filter name with the sub-builder's root alias keeps them
        // apart when several EXISTS filters nest.
        String leftColumnKey = "LeftColumnKey" + builder.getRootTableAlias();
        columnsInfo.put(leftColumnKey, leftColumnInfo);

        SQLQueryBuilder.ColumnInfo rightColumnInfo = new SQLQueryBuilder.ColumnInfo(tableAlias, columnName);

        String rightColumnKey = "RightColumnKey" + builder.getRootTableAlias();
        columnsInfo.put(rightColumnKey, rightColumnInfo);

        QueryCompareFilter compareFilter = new QueryCompareFilter(
                new QueryColumnExpression(leftColumnKey), new QueryColumnExpression(rightColumnKey));
        // The correlation filter is added first and the caller's sub-filters after it, so the join
        // condition always leads the sub-query's filters.
        subQuery.addFilter("SubFilter" + builder.getRootTableAlias(), compareFilter);
        subQuery.addAllFilters(filter.getSubFilters());
        return builder;
    }

    /**
     * @param selectBuilder Select builder.
     */
    void setSelectBuilder(SQLSelectQueryBuilder selectBuilder) {
        // When set, EXISTS sub-queries nest under this builder and correlate against its root
        // alias instead of rootTableName.
        this.selectBuilder = selectBuilder;
    }

    /**
     *  @param rootTableName Root table name.
     */
    void setRootTableName(String rootTableName) {
        // Used as the outer alias for EXISTS sub-queries only when no select builder is set.
        this.rootTableName = rootTableName;
    }

    /**
     * Appends filter expressions into SQL query.
     */
    void appendWhere() {
        // WHERE is written unconditionally; isFilterGroupEmpty is the check for a group with
        // nothing enabled to write.
        sql.append(" ").append("WHERE").append(" ");
        appendFiltersExpression(this.filters);
    }

    /**
     * @param group Filter group.
     * @return True if filter is empty.
     */
    static boolean isFilterGroupEmpty(QueryFilterGroup group) {
        // A null or disabled group and a group with no enabled item all count as empty.
        if (group == null || !group.isEnabled()) {
            return true;
        }
        // Items are tested through isFilterEnabled, which recurses into nested groups, so a group
        // whose only enabled filter sits two levels down still counts as non-empty, and the loop
        // stops at the first enabled item.
        for (QueryFilter item : group.getItems().values()) {
            if (isFilterEnabled(item)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFilterEnabled(QueryFilter filter) {
        // A nested group counts as enabled exactly when it is not empty, whatever its contents.
        if (filter instanceof QueryFilterGroup) {
            return !isFilterGroupEmpty((QueryFilterGroup) filter);
        }
        // Filters that are not BaseQueryFilter instances have no enabled flag here and always
        // count as enabled.
        return !(filter instanceof BaseQueryFilter) || ((BaseQueryFilter<?>) filter).isEnabled();
    }
}
