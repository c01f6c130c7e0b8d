/*
 * Turns JSON descriptions into query objects for select, insert, update, delete and batch queries,
 * each built from a required root schema name plus optional properties. Filters are parsed
 * recursively: createFilter dispatches on an integer filterType, a filter group holds keyed
 * filters, and an exists filter nests another group, so the object tree follows the nesting of the
 * JSON. Expressions are dispatched on expressionType by createExpression, and function expressions
 * recurse through their argument. Optional properties are read only when present and not JSON
 * null, while required ones go through getters that throw JSONException when absent. The class
 * keeps no state, so its static methods can be called in any order.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BaseQueryFilter;
import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.data.query.FilterableQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryAggregationEvalType;
import com.obrinex.core.data.query.QueryAggregationType;
import com.obrinex.core.data.query.QueryBetweenFilter;
import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryColumnValues;
import com.obrinex.core.data.query.QueryColumns;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryDatePartType;
import com.obrinex.core.data.query.QueryExistsFilter;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryExpressionType;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.QueryInFilter;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.data.query.QueryLogicalOperatorType;
import com.obrinex.core.data.query.QueryMacrosType;
import com.obrinex.core.data.query.QueryOrderDirection;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.SubQueryExpression;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONQueryBuilder {

    /**
     * Property names used by more than one builder; names read in only one place are written
     * inline there.
     */
    private static final String SCHEMA_PROPERTY_NAME = "rootSchemaName";
    private static final String SUB_FILTERS_PROPERTY_NAME = "subFilters";
    private static final String AGGREGATION_TYPE_PROPERTY_NAME = "aggregationType";
    private static final String FUNCTION_TYPE_PROPERTY_NAME = "functionType";
    private static final String IS_ENABLED_PROPERTY_NAME = "isEnabled";
    private static final String FILTERS_PROPERTY_NAME = "filters";
    private static final String COLUMN_VALUES_PROPERTY_NAME = "columnValues";

    /**
     * Values of the "type" property of each entry in a batch's "queries" array, matched in
     * createBatchQuery.
     */
    private static final int SELECT_QUERY_TYPE = 0;
    private static final int INSERT_QUERY_TYPE = 1;
    private static final int UPDATE_QUERY_TYPE = 2;
    private static final int DELETE_QUERY_TYPE = 3;

    /**
     * Values of the "filterType" property matched in createFilter; any other value gives a null
     * filter instead of an error.
     */
    private static final int COMPARE_FILTER_TYPE = 1;
    private static final int IS_NULL_FILTER_TYPE = 2;
    private static final int BETWEEN_FILTER_TYPE = 3;
    private static final int IN_FILTER_TYPE = 4;
    private static final int EXISTS_FILTER_TYPE = 5;
    private static final int FILTER_GROUP_FILTER_TYPE = 6;

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private JSONQueryBuilder() {
        throw new IllegalStateException("This utility class can't be instantiated");
    }

    /**
     * Null input gives null, so an optional sub-filter object can be passed straight in. The
     * "items" object is required, since getJSONObject throws JSONException when it is missing.
     * Each key becomes the filter's key in the group and each value goes through createFilter,
     * which calls back here for nested groups, so nesting depth follows the JSON.
     */
    private static QueryFilterGroup createQueryFilterGroup(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        QueryFilterGroup queryFilterGroup = new QueryFilterGroup();
        // isNull is true for a missing key and for an explicit JSON null alike, so either leaves
        // the group's default in place.
        if (!json.isNull(SCHEMA_PROPERTY_NAME)) {
            queryFilterGroup.setRootSchemaName(json.getString(SCHEMA_PROPERTY_NAME));
        }
        if (!json.isNull("logicalOperation")) {
            queryFilterGroup.setLogicalOperation(QueryLogicalOperatorType.valueOf(json.getInt("logicalOperation")));
        }
        if (!json.isNull(IS_ENABLED_PROPERTY_NAME)) {
            queryFilterGroup.setEnabled(json.getBoolean(IS_ENABLED_PROPERTY_NAME));
        }

        JSONObject items = json.getJSONObject("items");
        // Keys come in JSONObject's iteration order, which need not match their order in the
        // source text.
        Iterator itemsIterator = items.keys();
        while (itemsIterator.hasNext()) {
            String itemKey = (String) itemsIterator.next();
            // Each item must be a JSON object, otherwise the cast throws ClassCastException.
            queryFilterGroup.addFilter(itemKey, createFilter((JSONObject) items.get(itemKey)));
        }
        return queryFilterGroup;
    }

    /**
     * Sets the properties shared by every filter kind. A missing leftExpression becomes null,
     * because optJSONObject returns null and createExpression passes null through.
     */
    private static void setBaseFilterParams(BaseQueryFilter baseFilter, JSONObject json) throws JSONException {
        baseFilter.setLeftExpression(createExpression(json.optJSONObject("leftExpression")));
        if (!json.isNull("comparisonType")) {
            baseFilter.setComparisonType(QueryComparisonType.valueOf(json.getInt("comparisonType")));
        }
        if (!json.isNull(IS_ENABLED_PROPERTY_NAME)) {
            baseFilter.setEnabled(json.getBoolean(IS_ENABLED_PROPERTY_NAME));
        }
        // Flag read as a boolean and stored on the filter; how it is applied happens where the
        // filter is used.
        if (!json.isNull("trimDateTimeParameterToDate")) {
            baseFilter.setTrimDateTimeParameterToDate(json.getBoolean("trimDateTimeParameterToDate"));
        }
    }

    private static QueryCompareFilter createCompareFilter(JSONObject json) throws JSONException {
        QueryCompareFilter compareFilter = new QueryCompareFilter();
        setBaseFilterParams(compareFilter, json);
        compareFilter.setRightExpression(createExpression(json.optJSONObject("rightExpression")));
        return compareFilter;
    }

    private static QueryIsNullFilter createIsNullFilter(JSONObject json) throws JSONException {
        QueryIsNullFilter isNullFilter = new QueryIsNullFilter();
        setBaseFilterParams(isNullFilter, json);
        if (!json.isNull("isNull")) {
            isNullFilter.setNull(json.getBoolean("isNull"));
        }
        return isNullFilter;
    }

    private static QueryBetweenFilter createBetweenFilter(JSONObject json) throws JSONException {
        // Both bounds are optional; a missing bound is stored as a null expression rather than
        // raising an error.
        QueryExpression rightLessExpression = createExpression(json.optJSONObject("rightLessExpression"));
        QueryExpression rightGreaterExpression = createExpression(json.optJSONObject("rightGreaterExpression"));
        QueryBetweenFilter betweenFilter = new QueryBetweenFilter().setRightLessExpression(rightLessExpression)
                .setRightGreaterExpression(rightGreaterExpression);
        setBaseFilterParams(betweenFilter, json);
        return betweenFilter;
    }

    private static QueryInFilter createInFilter(JSONObject json) throws JSONException {
        QueryInFilter inFilter = new QueryInFilter();
        List<QueryParameterExpression> rightExpressions = new ArrayList<>();
        // A missing array gives an empty list, not null. Each element must decode to a parameter
        // expression, because the cast fails with ClassCastException for column, function or
        // subquery expressions.
        JSONArray rightExpressionsJSON = json.optJSONArray("rightExpressions");
        if (rightExpressionsJSON != null) {
            for (int i = 0; i < rightExpressionsJSON.length(); i++) {
                rightExpressions.add((QueryParameterExpression) createExpression(rightExpressionsJSON.getJSONObject(i)));
            }
        }
        inFilter.setRightExpressions(rightExpressions);
        setBaseFilterParams(inFilter, json);
        return inFilter;
    }

    private static QueryExistsFilter createExistsFilter(JSONObject json) throws JSONException {
        QueryExistsFilter existsFilter = new QueryExistsFilter();
        // A missing subFilters object gives null sub-filters, since createQueryFilterGroup returns
        // null for null input.
        JSONObject subFiltersJSON = json.optJSONObject(SUB_FILTERS_PROPERTY_NAME);
        existsFilter.setSubFilters(createQueryFilterGroup(subFiltersJSON));
        setBaseFilterParams(existsFilter, json);
        return existsFilter;
    }

    /**
     * Each key of "items" is a column name mapped to the expression that supplies its value;
     * without "items" the result is empty.
     */
    private static QueryColumnValues createColumnValues(JSONObject json) throws JSONException {
        QueryColumnValues queryColumnValues = new QueryColumnValues();
        JSONObject itemsJSON = json.optJSONObject("items");
        if (itemsJSON != null) {
            Iterator itemsIterator = itemsJSON.keys();
            while (itemsIterator.hasNext()) {
                String itemKey = (String) itemsIterator.next();
                JSONObject expressionJSON = itemsJSON.getJSONObject(itemKey);
                queryColumnValues.put(itemKey, createExpression(expressionJSON));
            }
        }
        return queryColumnValues;
    }

    // Filters are either parsed into a filter group or kept as raw JSON.
    private static void setFilters(JSONObject json, FilterableQuery filterableQuery, boolean parseToQueryFilters) throws JSONException {
        // With parseToQueryFilters false the filters object is stored untouched as JSON on the
        // query; a missing or null "filters" key leaves the query without filters in either mode.
        if (!json.isNull(FILTERS_PROPERTY_NAME)) {
            if (parseToQueryFilters) {
                filterableQuery.setFilters(createQueryFilterGroup(json.getJSONObject(FILTERS_PROPERTY_NAME)));
            } else {
                filterableQuery.setJsonFilters(json.getJSONObject(FILTERS_PROPERTY_NAME));
            }
        }
    }

    /**
     * Each element is either a plain string, given to putColumn as is, or an object parsed by
     * createColumn; elements of any other type, such as numbers, are skipped without error. A null
     * array gives empty columns.
     */
    public static QueryColumns createColumns(JSONArray json) throws JSONException {
        QueryColumns columns = new QueryColumns();
        if (json != null) {
            int columnsCount = json.length();
            for (int i = 0; i < columnsCount; i++) {
                Object element = json.get(i);
                if (element instanceof String) {
                    columns.putColumn(element.toString());
                } else if (element instanceof JSONObject) {
                    columns.putColumn(createColumn((JSONObject) element));
                }
            }
        }
        return columns;
    }

    public static QueryColumn createColumn(JSONObject json) throws JSONException {
        // "expression" is required; alias, order direction and order position are optional.
        QueryExpression expression = JSONQueryBuilder.createExpression(json.getJSONObject("expression"));
        QueryColumn column = new QueryColumn(expression);
        if (!json.isNull("alias")) {
            column.setAlias(json.getString("alias"));
        }
        if (!json.isNull("orderDirection")) {
            // Direction arrives as an integer code converted through QueryOrderDirection.valueOf.
            column.setOrderDirection(QueryOrderDirection.valueOf(json.getInt("orderDirection")));
        }
        if (!json.isNull("orderPosition")) {
            column.setOrderPosition(json.getInt("orderPosition"));
        }
        return column;
    }

    /**
     * Null in, null out, so callers pass optional expression slots straight through. Four types
     * are handled; any other type that valueOf accepts ends in IllegalStateException naming that
     * type.
     */
    public static QueryExpression createExpression(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        QueryExpressionType expressionType = QueryExpressionType.valueOf(json.getInt("expressionType"));

        switch (expressionType) {
            case SCHEMA_COLUMN_EXPRESSION:
                return createColumnExpression(json);
            case FUNCTION_EXPRESSION:
                return createFunctionExpression(json);
            case SUBQUERY_EXPRESSION:
                return createSubQueryExpression(json);
            case PARAMETER_EXPRESSION:
                return createParameterExpression(json);
            default:
                throw new IllegalStateException("Expression type '" + expressionType.toString() + "' is not supported");
        }
    }

    public static QueryFunctionExpression createFunctionExpression(JSONObject json) throws JSONException {
        // functionType is required here, because getInt throws JSONException when it is absent.
        QueryFunctionType queryFunctionType = QueryFunctionType.valueOf(json.getInt(FUNCTION_TYPE_PROPERTY_NAME));
        QueryFunctionExpression functionExpression = new QueryFunctionExpression(queryFunctionType);

        if (!json.isNull(FUNCTION_TYPE_PROPERTY_NAME)) {
            functionExpression.setFunctionType(QueryFunctionType.valueOf(json.getInt(FUNCTION_TYPE_PROPERTY_NAME)));
        }
        if (!json.isNull("macrosType")) {
            functionExpression.setMacrosType(QueryMacrosType.valueOf(json.getInt("macrosType")));
        }
        if (!json.isNull(AGGREGATION_TYPE_PROPERTY_NAME)) {
            functionExpression.setAggregationType(QueryAggregationType.valueOf(json.getInt(AGGREGATION_TYPE_PROPERTY_NAME)));
        }
        if (!json.isNull("aggregationEvalType")) {
            functionExpression.setAggregationEvalType(QueryAggregationEvalType.valueOf(json.getInt("aggregationEvalType")));
        }
        if (!json.isNull("datePartType")) {
            functionExpression.setDatePartType(QueryDatePartType.valueOf(json.getInt("datePartType")));
        }
        // The argument may be any expression, including another function, so nested calls like a
        // function of a function are parsed recursively.
        if (!json.isNull("functionArgument")) {
            functionExpression.setFunctionArgument(createExpression(json.getJSONObject("functionArgument")));
        }
        return functionExpression;
    }

    public static QueryColumnExpression createColumnExpression(JSONObject json) throws JSONException {
        // Only the column path is read; any other property on a column expression is ignored.
        String columnPath = json.getString("columnPath");
        return new QueryColumnExpression(columnPath);
    }

    public static SubQueryExpression createSubQueryExpression(JSONObject json) throws JSONException {
        String columnPath = json.getString("columnPath");
        // aggregationType is required. subFilters, when present, is kept as raw JSON and not
        // parsed into a filter group, whatever parse mode the enclosing query uses.
        QueryAggregationType aggregationType = QueryAggregationType.valueOf(json.getInt(AGGREGATION_TYPE_PROPERTY_NAME));
        SubQueryExpression subQueryExpression = new SubQueryExpression(columnPath, aggregationType);
        if (!json.isNull(SUB_FILTERS_PROPERTY_NAME)) {
            subQueryExpression.setSubFilters(json.getJSONObject(SUB_FILTERS_PROPERTY_NAME));
        }
        if (!json.isNull(FUNCTION_TYPE_PROPERTY_NAME)) {
            subQueryExpression.setFunctionType(QueryFunctionType.valueOf(json.getInt(FUNCTION_TYPE_PROPERTY_NAME)));
        }
        return subQueryExpression;
    }

    public static QueryParameterExpression createParameterExpression(JSONObject json) throws JSONException {
        JSONObject parameterValueJSON = json.getJSONObject("parameter");
        return new QueryParameterExpression(createParameter(parameterValueJSON));
    }

    /**
     * dataValueType defaults to TEXT when missing or null. For date, date-time and time types the
     * value must be a string: double quote characters are removed before
     * DateTimeUtils.fromISOString parses it, so a value wrapped in extra quotes still parses,
     * while a non-string value throws ClassCastException. Values of every other type are kept as
     * opt returns them, such as String, Number or Boolean.
     */
    public static QueryParameter createParameter(JSONObject json) throws JSONException {
        DataValueType dataValueType;
        if (!json.isNull("dataValueType")) {
            dataValueType = DataValueType.valueOf(json.getInt("dataValueType"));
        } else {
            dataValueType = DataValueType.TEXT;
        }
        Object value = null;
        if (!json.isNull("value")) {
            value = json.opt("value");
            switch (dataValueType) {
                case DATE_TIME:
                case DATE:
                case TIME:
                    value = DateTimeUtils.fromISOString(((String) value).replace("\"", ""));
                    break;
                default:
                    break;
            }
        }
        return new QueryParameter(value, dataValueType);
    }

    public static QueryFilter createFilter(JSONObject json) throws JSONException {
        QueryFilter queryFilter;
        // filterType is required; an unknown number yields null, which createQueryFilterGroup
        // hands to addFilter as is.
        switch (json.getInt("filterType")) {
            case COMPARE_FILTER_TYPE:
                queryFilter = createCompareFilter(json);
                break;
            case IS_NULL_FILTER_TYPE:
                queryFilter = createIsNullFilter(json);
                break;
            case BETWEEN_FILTER_TYPE:
                queryFilter = createBetweenFilter(json);
                break;
            case IN_FILTER_TYPE:
                queryFilter = createInFilter(json);
                break;
            case EXISTS_FILTER_TYPE:
                queryFilter = createExistsFilter(json);
                break;
            case FILTER_GROUP_FILTER_TYPE:
                queryFilter = createQueryFilterGroup(json);
                break;
            default:
                queryFilter = null;
        }
        return queryFilter;
    }

    public static SelectQuery createSelectQuery(JSONObject json, boolean parseToQueryFilters) throws JSONException {
        // rootSchemaName is required; "key", when present, becomes the query id.
        SelectQuery selectQuery = new SelectQuery(json.getString(SCHEMA_PROPERTY_NAME));
        if (!json.isNull("key")) {
            selectQuery.setQueryId(json.getString("key"));
        }
        if (!json.isNull("columns")) {
            selectQuery.setColumns(JSONQueryBuilder.createColumns(json.getJSONArray("columns")));
        }

        // Filters are set after the columns; the two steps read separate properties, so their
        // order does not change the result.
        setFilters(json, selectQuery, parseToQueryFilters);

        if (!json.isNull("isDistinct")) {
            selectQuery.setDistinct(json.getBoolean("isDistinct"));
        }
        if (!json.isNull("rowCount")) {
            // rowCount and rowsOffset are stored only when given; otherwise the query keeps its
            // own defaults.
            selectQuery.setRowCount(json.getInt("rowCount"));
        }
        if (!json.isNull("rowsOffset")) {
            selectQuery.setRowsOffset(json.getInt("rowsOffset"));
        }
        return selectQuery;
    }

    public static InsertQuery createInsertQuery(JSONObject json) throws JSONException {
        // Insert queries read no filters, only column values; without "columnValues" no values are
        // set.
        InsertQuery insertQuery = new InsertQuery(json.getString(SCHEMA_PROPERTY_NAME));
        if (!json.isNull(COLUMN_VALUES_PROPERTY_NAME)) {
            JSONObject columnValues = json.getJSONObject(COLUMN_VALUES_PROPERTY_NAME);
            insertQuery.setColumnValues(createColumnValues(columnValues));
        }
        return insertQuery;
    }

    public static DeleteQuery createDeleteQuery(JSONObject json, boolean parseToQueryFilters) throws JSONException {

        // Only the schema name and filters are read for a delete.
        DeleteQuery deleteQuery = new DeleteQuery(json.getString(SCHEMA_PROPERTY_NAME));
        setFilters(json, deleteQuery, parseToQueryFilters);
        return deleteQuery;
    }

    public static UpdateQuery createUpdateQuery(JSONObject json, boolean parseToQueryFilters) throws JSONException {
        UpdateQuery updateQuery = new UpdateQuery(json.getString(SCHEMA_PROPERTY_NAME));
        setFilters(json, updateQuery, parseToQueryFilters);
        // Column values are read the same way as for an insert.
        if (!json.isNull(COLUMN_VALUES_PROPERTY_NAME)) {
            JSONObject columnValues = json.getJSONObject(COLUMN_VALUES_PROPERTY_NAME);
            updateQuery.setColumnValues(createColumnValues(columnValues));
        }
        return updateQuery;
    }

    /**
     * The "queries" array is required. A missing "type" yields optInt's default 0, which equals
     * SELECT_QUERY_TYPE, so an entry without a type is built as a select. Insert entries ignore
     * parseToQueryFilters. An unknown type throws IllegalStateException and no batch is returned.
     */
    public static BatchQuery createBatchQuery(JSONObject json, boolean parseToQueryFilters) throws JSONException {
        List<EntityQuery> queries = new ArrayList<>();
        JSONArray queriesJSON = json.getJSONArray("queries");
        for (int i = 0; i < queriesJSON.length(); i++) {
            JSONObject queryJSON = queriesJSON.getJSONObject(i);
            EntityQuery query;

            int queryType = queryJSON.optInt("type");
            switch (queryType) {
                case SELECT_QUERY_TYPE:
                    query = createSelectQuery(queryJSON, parseToQueryFilters);
                    break;
                case INSERT_QUERY_TYPE:
                    query = createInsertQuery(queryJSON);
                    break;
                case UPDATE_QUERY_TYPE:
                    query = createUpdateQuery(queryJSON, parseToQueryFilters);
                    break;
                case DELETE_QUERY_TYPE:
                    query = createDeleteQuery(queryJSON, parseToQueryFilters);
                    break;
                default:
                    throw new IllegalStateException("Query type " + "\"" + queryType + "\"" + " is not supported");
            }
            queries.add(query);
        }
        // The batch is created only after every entry has parsed, so one failing entry means no
        // batch at all.
        BatchQuery batchQuery = new BatchQuery(queries);
        if (!json.isNull("key")) {
            batchQuery.setQueryId(json.getString("key"));
        }
        return batchQuery;
    }

}
