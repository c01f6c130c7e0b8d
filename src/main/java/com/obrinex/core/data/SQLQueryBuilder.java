/*
 * Static helpers shared by the SQL builders. They collect column expressions from a filter tree,
 * bracket identifiers, quote literal values and append FROM clauses.
 * tryGetColumnExpressionsFromFilter walks nested filter groups depth-first and gathers the column
 * expressions found on each filter's operands, looking through function calls to their argument.
 * appendValue renders strings, characters, dates and booleans as SQL literals and writes other
 * values as their plain text. ColumnInfo pairs a table alias with a column path for the expression
 * builders.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BaseQueryFilter;
import com.obrinex.core.data.query.QueryBetweenFilter;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryInFilter;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQueryBuilder {

    private static final char NULL_CHARACTER = 0;
    private static final char REPLACEMENT_CHARACTER = 0xFFFD;
    /**
     * Matches "[Table:Column]" or "[Table:Column:RightColumn]" with named groups. Each part allows
     * letters, digits, underscore and hyphen, and the third part may be empty.
     */
    private static final String OPPOSITE_COLUMN_PATTERN_REGEX = "^\\[(?<TableName>[\\w-]+):(?<ColumnName>[\\w-]+):?(?<RightColumnName>[\\w-]*)]$";

    /**
     * Results follow the iteration order of each group's item map, and duplicates are kept.
     * Operands that are not column or function expressions, and filter types not listed below, add
     * nothing.
     */
    private static void tryAddColumnExpressionsFromFilter(QueryFilterGroup filters, List<QueryColumnExpression> expressionList) {
        for (Map.Entry<String, QueryFilter> filterPair : filters.getItems().entrySet()) {
            QueryFilter queryFilter = filterPair.getValue();

            if (queryFilter instanceof QueryFilterGroup) {
                QueryFilterGroup queryFilterGroup = (QueryFilterGroup) queryFilter;
                tryAddColumnExpressionsFromFilter(queryFilterGroup, expressionList);
            } else if (queryFilter instanceof BaseQueryFilter) {
                if (queryFilter instanceof QueryCompareFilter) {
                    QueryCompareFilter compareFilter = (QueryCompareFilter) queryFilter;
                    tryAddColumnExpressions(compareFilter.getLeftExpression(), expressionList);
                    tryAddColumnExpressions(compareFilter.getRightExpression(), expressionList);
                } else if (queryFilter instanceof QueryBetweenFilter) {
                    QueryBetweenFilter betweenFilter = (QueryBetweenFilter) queryFilter;
                    tryAddColumnExpressions(betweenFilter.getLeftExpression(), expressionList);
                    tryAddColumnExpressions(betweenFilter.getRightLessExpression(), expressionList);
                    tryAddColumnExpressions(betweenFilter.getRightGreaterExpression(), expressionList);
                } else if (queryFilter instanceof QueryInFilter || queryFilter instanceof QueryIsNullFilter) {
                    BaseQueryFilter baseQueryFilter = (BaseQueryFilter) queryFilter;
                    tryAddColumnExpressions(baseQueryFilter.getLeftExpression(), expressionList);
                }
            }
        }
    }

    private static void tryAddColumnExpressions(QueryExpression expression, List<QueryColumnExpression> expressionList) {
        QueryColumnExpression columnExpression = tryGetColumnExpression(expression);
        if (columnExpression != null) {
            expressionList.add(columnExpression);
        }
    }

    static Matcher getOppositeColumnMatcher(String expressionText) {
        // The pattern is compiled anew on every call.
        Pattern pattern = Pattern.compile(OPPOSITE_COLUMN_PATTERN_REGEX);
        return pattern.matcher(expressionText);
    }

    public static String escapeKeywords(String source) {
        // Wraps the name in square brackets, for example Order becomes [Order].
        return "[" + source + "]";
    }

    public static StringBuilder escapeKeywords(
            StringBuilder queryBuilder, String source) {
        queryBuilder.append("[");
        queryBuilder.append(source);
        queryBuilder.append("]");
        return queryBuilder;
    }

    /**
     * Example: it's becomes 'it''s'. When the text contains no quote, U+FFFD or NUL, it is copied
     * in one append without a per-character scan.
     */
    public static void appendEscapedValue(StringBuilder queryBuilder, String source) {
        queryBuilder.append("'");
        if (source.contains("'") ||
                source.indexOf(REPLACEMENT_CHARACTER) != -1 ||
                source.indexOf(NULL_CHARACTER) != -1) {
            int l = source.length();
            for (int i = 0; i < l; ++i) {
                char c = source.charAt(i);
                switch (c) {
                    case '\'':
                        queryBuilder.append("''");
                        break;
                    case REPLACEMENT_CHARACTER:
                    // NUL and U+FFFD characters are dropped from the literal, not escaped.
                    case NULL_CHARACTER:
                        break;
                    default:
                        queryBuilder.append(c);
                }
            }
        } else {
            queryBuilder.append(source);
        }
        queryBuilder.append("'");
    }

    public static void appendValue(StringBuilder queryBuilder, Object value) {
        appendValue(queryBuilder, value, null);
    }

    public static void appendValue(StringBuilder queryBuilder, Object value, DataValueType dataValueType) {
        // A Character is quoted like a one-character string.
        if (value instanceof String || value instanceof Character) {
            SQLQueryBuilder.appendEscapedValue(queryBuilder, String.valueOf(value));
        } else if (value instanceof Boolean) {
            // Booleans are written as the numbers 1 and 0.
            queryBuilder.append(((Boolean) value) ? "1" : "0");
        } else if (value instanceof Date) {
            // The time zone flag passed to toISOString is false only for DATE and TIME. A null
            // dataValueType or any other type passes true.
            boolean ignoreTimeZone = DataValueType.DATE.equals(dataValueType) || DataValueType.TIME.equals(dataValueType);
            String dateString = DateTimeUtils.toISOString((Date) value, !ignoreTimeZone);
            SQLQueryBuilder.appendEscapedValue(queryBuilder, dateString);
        } else {
            // Numbers and other objects are written unquoted from their string form.
            // StringBuilder.append writes a null value as the text null.
            queryBuilder.append(value);
        }
    }

    /**
     * Example: appendFrom(sb, "Contact", "c") appends " FROM [Contact] AS [c]".
     */
    static void appendFrom(StringBuilder queryBuilder, String tableName, String alias) {
        appendFrom(queryBuilder, tableName);

        queryBuilder.append(" ");
        queryBuilder.append("AS");
        queryBuilder.append(" ");

        escapeKeywords(queryBuilder, alias);
    }

    static void appendFrom(StringBuilder queryBuilder, String tableName) {
        // The leading space lets FROM follow "DELETE" or a column list directly.
        queryBuilder.append(" ");
        queryBuilder.append("FROM");
        queryBuilder.append(" ");

        queryBuilder.append(escapeKeywords(tableName));
    }

    static List<QueryColumnExpression> tryGetColumnExpressionsFromFilter(QueryFilterGroup filter) {
        List<QueryColumnExpression> resultExpressionList = new ArrayList<>();
        tryAddColumnExpressionsFromFilter(filter, resultExpressionList);

        return resultExpressionList;
    }

    /**
     * Recurses through nested functions to the innermost argument. The result is null unless that
     * argument is a column expression.
     */
    static QueryColumnExpression tryGetColumnExpression(QueryExpression expression) {

        if (expression instanceof QueryColumnExpression) {
            return (QueryColumnExpression) expression;
        }

        if (expression instanceof QueryFunctionExpression) {
            QueryFunctionExpression functionExpression = (QueryFunctionExpression) expression;
            return tryGetColumnExpression(functionExpression.getFunctionArgument());
        }

        return null;
    }

    /**
     * Plain holder with package-visible mutable fields. The delete builder sets tableAlias to the
     * entity name.
     */
    static class ColumnInfo {
        String tableAlias;
        String columnPath;

        ColumnInfo(String tableAlias, String columnPath) {
            this.tableAlias = tableAlias;
            this.columnPath = columnPath;
        }
    }
}
