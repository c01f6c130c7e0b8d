/*
 * Turns query expression trees into SQLite-style SQL text, appending everything to one
 * StringBuilder that the caller supplies and keeps. appendQueryExpression is the hub: it sends
 * column, function and parameter expressions to their own writers, and the aggregation and
 * date-part writers call back into it for nested arguments. Function expressions are split into
 * aggregates, date parts and macros, and macros are expanded into literal values or date
 * expressions at build time. Column paths are qualified with table aliases only if setColumnsInfo
 * has supplied a map before appending.
 */
package com.obrinex.core.data;

import com.obrinex.core.UserInfo;
import com.obrinex.core.data.query.QueryAggregationType;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.QueryMacrosType;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;

import java.util.Map;

/**
 * Keeps no output of its own: every method writes at the end of the shared sql builder, so the
 * order of calls is the order of the text.
 */
class SQLQueryExpressionBuilder {
    /**
     * Keyed by raw column path; each entry gives a table alias and a real column path. It stays
     * null until setColumnsInfo is called, and while it is null every column is written
     * unqualified.
     */
    private Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo = null;
    private StringBuilder sql;

    SQLQueryExpressionBuilder(StringBuilder sql) {
        this.sql = sql;
    }

    /**
     * Shorthand with no modifier, e.g. ("%Y", "NOW") gives STRFTIME('%Y', 'NOW').
     */
    void appendSTRFTime(String datePartStr, Object value) {
        appendSTRFTime(datePartStr, value, null);
    }

    /**
     * Wraps the expression so that it compares as the given type. With column x, DATE gives
     * DATE(x, 'LOCALTIME') and FLOAT gives CAST(x AS REAL). TIME and DATE_TIME get TIME(x) and
     * DATETIME(x) with no LOCALTIME; null or any other type leaves x bare.
     */
    void tryAppendQueryExpressionByType(QueryExpression queryExpression, DataValueType dataValueType) {
        if (dataValueType == null) {
            appendQueryExpression(queryExpression);
            return;
        }
        switch (dataValueType) {
            case TIME:
                appendQueryExpressionWithFunction(queryExpression, "TIME");
                break;
            case DATE:
                appendQueryExpressionWithFunction(queryExpression, "DATE");
                break;
            case DATE_TIME:
                appendQueryExpressionWithFunction(queryExpression, "DATETIME");
                break;
            case FLOAT:
                sql.append("CAST")
                        .append("(");
                appendQueryExpression(queryExpression);
                sql.append(" ")
                        .append("AS")
                        .append(" ")
                        .append("REAL")
                        .append(")");
                break;
            default:
                appendQueryExpression(queryExpression);
                break;
        }
    }

    /**
     * Replaces the map for every later column expression, and passing null returns to unqualified
     * paths.
     */
    void setColumnsInfo(Map<String, SQLQueryBuilder.ColumnInfo> columnsInfo) {
        this.columnsInfo = columnsInfo;
    }

    /**
     * Any other subtype, or null, falls through every instanceof test and appends nothing.
     */
    void appendQueryExpression(QueryExpression expression) {
        if (expression instanceof QueryColumnExpression) {
            appendQueryColumnExpression((QueryColumnExpression) expression);
        } else if (expression instanceof QueryFunctionExpression) {
            appendQueryFunctionExpression((QueryFunctionExpression) expression);
        } else if (expression instanceof QueryParameterExpression) {
            appendQueryParameterExpression((QueryParameterExpression) expression);
        }
    }

    // Columns with known info are written as "tableAlias.columnPath"
    private void appendQueryColumnExpression(QueryColumnExpression expression) {
        String pathExpression = expression.getColumnPath();
        // A path missing from the map, or mapped to null, falls back to the raw path, written
        // through escapeKeywords.
        if (columnsInfo == null || columnsInfo.get(pathExpression) == null) {
            SQLQueryBuilder.escapeKeywords(sql, expression.getColumnPath());
        } else {
            SQLQueryBuilder.ColumnInfo columnInfo = columnsInfo.get(pathExpression);
            SQLQueryBuilder.escapeKeywords(sql, columnInfo.tableAlias)
                    .append(".");
            SQLQueryBuilder.escapeKeywords(sql, columnInfo.columnPath);
        }
    }

    /**
     * A column source is written as a column reference, and any other value becomes a quoted
     * literal through String.valueOf, so "NOW" becomes 'NOW'. For example ("%Y-%m-%d %H:00:00",
     * "NOW", "-3 HOUR") gives STRFTIME('%Y-%m-%d %H:00:00', 'NOW', '-3 HOUR'). Only the source and
     * the modifier go through escapeStringLiteral; datePartStr is inserted as given.
     */
    void appendSTRFTime(String datePartStr, Object strDateTimeExpression,
                        String dateModifierStr) {
        sql.append("STRFTIME")
                .append("('")
                .append(datePartStr)
                .append("', ");
        if (strDateTimeExpression instanceof QueryColumnExpression) {
            appendQueryColumnExpression((QueryColumnExpression) strDateTimeExpression);
        } else {
            sql.append("'")
                    .append(escapeStringLiteral(strDateTimeExpression))
                    .append("'");
        }
        if (dateModifierStr != null) {
            sql.append(", '")
                    .append(escapeStringLiteral(dateModifierStr))
                    .append("'");
        }
        sql.append(")");
    }

    /**
     * Doubles single quotes, the SQL literal escape, so it's becomes it''s. A null value becomes
     * the text "null".
     */
    private static String escapeStringLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The argument must be a parameter expression whose value is the hour count. Value 5 going
     * backward builds the modifier "-5 HOUR" and then STRFTIME('%Y-%m-%d %H:00:00', 'NOW', '-5
     * HOUR'). The format zeroes minutes and seconds, and unlike the day macros no 'LOCALTIME' is
     * added.
     */
    private void appendMacrosNHoursQueryFunctionExpression(QueryFunctionExpression expression, boolean isBackward) {
        QueryExpression dateTimeExpression = expression.getFunctionArgument();
        if (!(dateTimeExpression instanceof QueryParameterExpression)) {
            throw new IllegalStateException("Invalid query function argument, must be 'QueryParameterExpression'");
        }
        StringBuilder dateTimeExpressionSb = new StringBuilder();
        if (isBackward) {
            dateTimeExpressionSb.append("-");
        }
        Object value = ((QueryParameterExpression) dateTimeExpression).getParameter().getValue();
        dateTimeExpressionSb.append(value).append(" ").append("HOUR");
        appendSTRFTime("%Y-%m-%d %H:00:00","NOW", dateTimeExpressionSb.toString());
    }

    /**
     * Gives the current hour with minutes and seconds set to 00, in the same shape as the N-hour
     * macros.
     */
    private void appendCurrentHourDateValueExpression() {
        appendSTRFTime("%Y-%m-%d %H:00:00","NOW");
    }

    private void appendQueryFunctionExpression(QueryFunctionExpression expression) {
        QueryFunctionType functionType = expression.getFunctionType();
        // Switching on a null function type throws NullPointerException, and an unknown type
        // throws IllegalStateException.
        switch (functionType) {
            case AGGREGATION:
                appendAggregationQueryFunctionExpression(expression);
                break;
            case DATE_PART:
                appendDatePartQueryFunctionExpression(expression);
                break;
            case MACROS:
                appendMacrosQueryFunctionExpression(expression);
                break;
            default:
                throw new IllegalStateException("Expression function type \"" + functionType.toString() + "\" is not supported");
        }
    }

    /**
     * A null argument is rejected before the switch. The argument then goes back through
     * appendQueryExpression, so SUM over column amount gives SUM(amount), and nested functions
     * also work.
     */
    private void appendAggregationQueryFunctionExpression(QueryFunctionExpression expression) {
        QueryExpression argument = expression.getFunctionArgument();
        if (argument == null) {
            throw new IllegalStateException("Invalid aggregation expression. It must have function argument");
        }
        QueryAggregationType aggregationType = expression.getAggregationType();
        String functionName;
        switch (aggregationType) {
            case COUNT:
                functionName = "COUNT";
                break;
            case AVG:
                functionName = "AVG";
                break;
            case MAX:
                functionName = "MAX";
                break;
            case MIN:
                functionName = "MIN";
                break;
            case SUM:
                functionName = "SUM";
                break;
            default:
                throw new IllegalStateException("Aggregation type \"" + aggregationType.toString() + "\" is not supported");
        }
        appendQueryExpressionWithFunction(argument, functionName);
    }

    /**
     * Rejects a missing argument, then maps YEAR, MONTH and DAY to a STRFTIME format; any other
     * part type throws.
     */
    private void appendDatePartQueryFunctionExpression(QueryFunctionExpression expression) {
        QueryExpression argument = expression.getFunctionArgument();
        if (argument == null) {
            throw new IllegalStateException("Invalid 'DatePart' function expression. It must have function argument");
        }
        switch (expression.getDatePartType()) {
            case YEAR:
                appendDatePartFunction(argument, "%Y");
                break;
            case MONTH:
                appendDatePartFunction(argument, "%m");
                break;
            case DAY:
                appendDatePartFunction(argument, "%d");
                break;
            default:
                throw new IllegalStateException("Date part type \"" + expression.getDatePartType().toString() + "\" is not supported");
        }
    }

    /**
     * Unlike appendSTRFTime, the argument goes through the general dispatcher, so parameters and
     * nested functions are allowed here. No modifier is added, e.g. MONTH of column d gives
     * STRFTIME('%m', d).
     */
    private void appendDatePartFunction(QueryExpression dateTimeStrExpression, String dateFormat) {
        sql.append("STRFTIME")
                .append("('")
                .append(dateFormat)
                .append("', ");
        appendQueryExpression(dateTimeStrExpression);
        sql.append(")");
    }

    /**
     * Macros are resolved when the SQL is built. The user and contact IDs are read from the
     * UserInfo singleton and written as values, so the text is tied to whoever is current at build
     * time.
     */
    private void appendMacrosQueryFunctionExpression(QueryFunctionExpression expression) {
        QueryMacrosType macrosType = expression.getMacrosType();
        switch (macrosType) {
            case CURRENT_USER:
                SQLQueryBuilder.appendValue(sql, UserInfo.getInstance().getUserId());
                break;
            case CURRENT_USER_CONTACT:
                SQLQueryBuilder.appendValue(sql, UserInfo.getInstance().getContactId());
                break;
            case CURRENT_HOUR:
                appendCurrentHourDateValueExpression();
                break;
            case TODAY:
                appendTodayDateValueExpression();
                break;
            case PREVIOUS_N_DAYS:
                appendMacrosNDaysQueryFunctionExpression(expression, true);
                break;
            case NEXT_N_DAYS:
                appendMacrosNDaysQueryFunctionExpression(expression, false);
                break;
            case PREVIOUS_N_HOURS:
                appendMacrosNHoursQueryFunctionExpression(expression, true);
                break;
            case NEXT_N_HOURS:
                appendMacrosNHoursQueryFunctionExpression(expression, false);
                break;
            default:
                throw new IllegalStateException("Macros type \"" + macrosType.toString() + "\" is not supported");
        }
    }

    /**
     * The argument must be a parameter expression holding the day count. PREVIOUS_N_DAYS with 7
     * builds "-7 DAY" and then DATE('NOW', '-7 DAY', 'LOCALTIME'); NEXT_N_DAYS drops the minus
     * sign.
     */
    private void appendMacrosNDaysQueryFunctionExpression(QueryFunctionExpression expression, boolean isPreviousDate) {
        QueryExpression dateTimeExpression = expression.getFunctionArgument();
        if (!(dateTimeExpression instanceof QueryParameterExpression)) {
            throw new IllegalStateException("Invalid query function argument, must be 'QueryParameterExpression'");
        }
        Object value = ((QueryParameterExpression) dateTimeExpression).getParameter().getValue();
        String dateModifier = (isPreviousDate ? "-" : "") + value + " " + "DAY";
        appendTodayDateValueExpression(dateModifier);
    }

    /**
     * With no modifiers this writes today as DATE('NOW', 'LOCALTIME'). Given modifiers come
     * between 'NOW' and 'LOCALTIME'.
     */
    private void appendTodayDateValueExpression(String... dateModifiers) {
        sql.append("DATE")
                .append("('")
                .append("NOW")
                .append("'");
        appendDateFunctionModifiers(dateModifiers);
        sql.append(")");
    }

    /**
     * Shared by aggregates and type wrapping. The argument is written between the function name
     * and the closing parenthesis, so modifiers must be appended before the ")".
     */
    void appendQueryExpressionWithFunction(QueryExpression expression, String functionName) {
        sql.append(functionName)
                .append("(");
        appendQueryExpression(expression);
        // DATE also gets the local time modifier
        if (functionName.equals("DATE")) {
            appendDateFunctionModifiers();
        }
        sql.append(")");
    }

    // Appends the given modifiers, always followed by 'LOCALTIME'
    private void appendDateFunctionModifiers(String... additionalModifiers) {
        // Each modifier is quoted after its single quotes are doubled, and the order given is
        // kept.
        for (String modifier: additionalModifiers) {
            sql.append(", '")
                    .append(escapeStringLiteral(modifier))
                    .append("'");
        }
        // Written last, so 'LOCALTIME' always comes after any day offsets in the argument list.
        sql.append(", '")
                .append("LOCALTIME")
                .append("'");
    }

    /**
     * Uses the typed appendValue overload with the parameter's own data type, whereas the user
     * macros use the form without a type.
     */
    private void appendQueryParameterExpression(QueryParameterExpression expression) {
        QueryParameter param = expression.getParameter();
        SQLQueryBuilder.appendValue(sql, param.getValue(), param.getDataValueType());
    }
}
