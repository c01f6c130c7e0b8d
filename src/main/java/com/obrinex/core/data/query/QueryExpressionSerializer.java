/*
 * Turns a query expression tree into org.json objects. serialize starts at the stored root, and
 * getExpressionData picks a put overload by the concrete class. The function overload calls back
 * into getExpressionData for its argument, so nested expressions become nested objects. Each
 * object gets an integer expressionType code plus the fields for that kind, and optional fields
 * are left out when they hold NONE or null.
 */
package com.obrinex.core.data.query;

import com.obrinex.core.data.DataValueType;
import com.obrinex.core.util.DateTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryExpressionSerializer {

    private QueryExpression expression;

    public QueryExpressionSerializer(QueryExpression expression) {
        this.expression = expression;
    }

    /**
     * Throws IllegalArgumentException, not JSONException, if any expression in the tree has an
     * unsupported class.
     */
    public JSONObject serialize() throws JSONException {
        return getExpressionData(expression);
    }

    private void put(JSONObject jsonExpression, QueryColumnExpression expression) throws JSONException {
        jsonExpression.put("expressionType", QueryExpressionType.SCHEMA_COLUMN_EXPRESSION.getValue());
        jsonExpression.put("columnPath", expression.getColumnPath());
    }

    private void put(JSONObject jsonExpression, QueryFunctionExpression expression) throws JSONException {
        jsonExpression.put("expressionType", QueryExpressionType.FUNCTION_EXPRESSION.getValue());
        jsonExpression.put("functionType", expression.getFunctionType().getValue());
        // Fields left at NONE are omitted, so a missing key in the output stands for NONE.
        if (expression.getAggregationType() != QueryAggregationType.NONE) {
            jsonExpression.put("aggregationType", expression.getAggregationType().getValue());
        }
        if (expression.getFunctionArgument() != null) {
            jsonExpression.put("functionArgument", getExpressionData(expression.getFunctionArgument()));
        }
        if (expression.getMacrosType() != QueryMacrosType.NONE) {
            jsonExpression.put("macrosType", expression.getMacrosType().getValue());
        }
        if (expression.getDatePartType() != QueryDatePartType.NONE) {
            jsonExpression.put("datePartType", expression.getDatePartType().getValue());
        }
        if (expression.getAggregationEvalType() != QueryAggregationEvalType.NONE) {
            jsonExpression.put("aggregationEvalType", expression.getAggregationEvalType().getValue());
        }
    }

    /**
     * Aggregation and function type are omitted at NONE, while columnPath is always put; org.json
     * drops a key whose value is null.
     */
    private void put(JSONObject jsonExpression, SubQueryExpression expression) throws JSONException {
        jsonExpression.put("expressionType", QueryExpressionType.SUBQUERY_EXPRESSION.getValue());
        if (expression.getAggregationType() != QueryAggregationType.NONE) {
            jsonExpression.put("aggregationType", expression.getAggregationType().getValue());
        }
        if (expression.getFunctionType() != QueryFunctionType.NONE) {
            jsonExpression.put("functionType", expression.getFunctionType().getValue());
        }
        jsonExpression.put("columnPath", expression.getColumnPath());
        if (expression.getSubFilters() != null) {
            jsonExpression.put("subFilters", expression.getSubFilters());
        }
    }

    private void put(JSONObject jsonExpression, QueryParameterExpression expression) throws JSONException {
        // The parameter becomes a nested object built by getParameterData.
        jsonExpression.put("expressionType", QueryExpressionType.PARAMETER_EXPRESSION.getValue());
        jsonExpression.put("parameter", getParameterData(expression.getParameter()));
    }

    /**
     * Writes the data type code and the value. A null value becomes JSONObject.NULL so that the
     * "value" key stays present, because putting a Java null would drop it.
     */
    private JSONObject getParameterData(QueryParameter parameter) throws JSONException {
        JSONObject jsonParameter = new JSONObject();
        DataValueType dataType = parameter.getDataValueType();
        jsonParameter.put("dataValueType", dataType.getValue());
        Object value = parameter.getValue();
        if (value == null) {
            value = JSONObject.NULL;
        } else {
            switch (dataType) {
                case DATE_TIME:
                case DATE:
                case TIME:
                    // Date, time and date-time values are cast to Date and written as ISO text
                    // with literal double-quote characters around it; a value of another class
                    // here throws ClassCastException.
                    value = "\"" + DateTimeUtils.toISOString((Date) value, false) + "\"";
                    break;
                default:
                    break;
            }
        }
        jsonParameter.put("value", value);
        return jsonParameter;
    }

    /**
     * The final branch rejects any other expression, including null, because instanceof is false
     * for null.
     */
    private JSONObject getExpressionData(QueryExpression expression) throws JSONException {
        JSONObject expressionData = new JSONObject();
        if (expression instanceof QueryColumnExpression) {
            put(expressionData, (QueryColumnExpression) expression);
        } else if (expression instanceof QueryFunctionExpression) {
            put(expressionData, (QueryFunctionExpression) expression);
        } else if (expression instanceof SubQueryExpression) {
            put(expressionData, (SubQueryExpression) expression);
        } else if (expression instanceof  QueryParameterExpression) {
            put(expressionData, (QueryParameterExpression) expression);
        } else {
            throw new IllegalArgumentException("Unsupported expression type");
        }
        return expressionData;
    }
}
