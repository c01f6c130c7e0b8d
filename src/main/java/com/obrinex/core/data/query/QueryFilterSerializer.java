/*
 * Turns a tree of query filters into nested JSON objects. serialize hands the filter given to the
 * constructor to buildFilter, which picks a builder by runtime type. Group builders call
 * buildFilter again for each child, so nesting depth follows the filter tree. Leaf builders first
 * get the shared keys from buildBaseFilter, then add their own right-hand expressions, each
 * encoded by QueryExpressionSerializer.
 */
package com.obrinex.core.data.query;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryFilterSerializer {
	private QueryFilter filter;
	public QueryFilterSerializer(QueryFilter filter){
		this.filter = filter;
	}
	public JSONObject serialize() throws JSONException {
		return buildFilter(filter);
	}
	/**
	 * Checks the known filter classes in a fixed order and returns null for any other type; inside
	 * a group, org.json drops a key whose value is null, so such a child simply disappears from
	 * "items".
	 */
	private JSONObject buildFilter(QueryFilter filter) throws JSONException{
		if (filter instanceof QueryFilterGroup){
			return buildGroupFilter((QueryFilterGroup) filter);
		}
		if (filter instanceof QueryCompareFilter){
			return buildCompareFilter((QueryCompareFilter) filter);
		}
		if (filter instanceof QueryIsNullFilter){
			return buildIsNullFilter((QueryIsNullFilter) filter);
		}
		if (filter instanceof QueryBetweenFilter){
			return buildBetweenFilter((QueryBetweenFilter) filter);
		}
		if (filter instanceof QueryInFilter){
			return buildInFilter((QueryInFilter) filter);
		}
		if (filter instanceof QueryExistsFilter){
			return buildExistsFilter((QueryExistsFilter) filter);
		}
		return null;
	}
	
	private JSONObject buildGroupFilter(QueryFilterGroup group) throws JSONException{
		JSONObject result = new JSONObject();
		result.put("filterType", QueryFilterType.FILTER_GROUP.getValue());
		result.put("isEnabled", group.isEnabled());
		result.put("logicalOperation", group.getLogicalOperation().getValue());
		result.put("rootSchemaName", group.getRootSchemaName());
		Map<String, QueryFilter> items = group.getItems();
		// A null or empty items map leaves the "items" key out entirely instead of writing an
		// empty object.
		if (items != null && items.size() > 0){
			JSONObject filters = new JSONObject();
			for (Map.Entry<String, QueryFilter> entry: items.entrySet()){
				// Child filters keep their map keys, so the JSON object mirrors the group's own
				// keying.
				filters.put(entry.getKey(), buildFilter(entry.getValue()));
			}
			result.put("items", filters);
		}
		return result;
	}
	
	/**
	 * The comparisonType comes from the filter's own getComparisonType, so a null-check filter
	 * writes IS_NULL or IS_NOT_NULL according to its isNull flag.
	 */
	private JSONObject buildBaseFilter(BaseQueryFilter filter, QueryFilterType filterType) throws JSONException{
		JSONObject result = new JSONObject();
		result.put("leftExpression", new QueryExpressionSerializer(filter.getLeftExpression()).serialize());
		result.put("comparisonType", filter.getComparisonType().getValue());
		result.put("isEnabled", filter.isEnabled());
		result.put("trimDateTimeParameterToDate", filter.isTrimDateTimeParameterToDate());
		result.put("filterType", filterType.getValue());
		return result;
	}

	private JSONObject buildCompareFilter(QueryCompareFilter filter) throws JSONException{
		JSONObject result;
		result = buildBaseFilter(filter, QueryFilterType.COMPARE);
		result.put("rightExpression", new QueryExpressionSerializer(filter.getRightExpression()).serialize());
		return result;
	}

	private JSONObject buildIsNullFilter(QueryIsNullFilter filter) throws JSONException{
		JSONObject result;
		result = buildBaseFilter(filter, QueryFilterType.IS_NULL);
		result.put("isNull", filter.isNull());		
		return result;
	}
	
	private JSONObject buildBetweenFilter(QueryBetweenFilter filter) throws JSONException{
		JSONObject result;
		result = buildBaseFilter(filter, QueryFilterType.BETWEEN);
		result.put("rightLessExpression", new QueryExpressionSerializer(filter.getRightLessExpression()).serialize());
		result.put("rightGreaterExpression", new QueryExpressionSerializer(filter.getRightGreaterExpression()).serialize());
		return result;
	}
	
	private JSONObject buildInFilter(QueryInFilter filter) throws JSONException{
		JSONObject result;
		result = buildBaseFilter(filter, QueryFilterType.IN);
		List<QueryParameterExpression> expressions = filter.getRightExpressions();
		JSONArray rightExpressionsJsonArray = new JSONArray();
		// Right-hand values become a JSON array in list order, e.g. three parameters give a
		// three-element "rightExpressions" array.
		for (QueryParameterExpression expression : expressions) {
			rightExpressionsJsonArray.put(new QueryExpressionSerializer(expression).serialize());
		}
		result.put("rightExpressions", rightExpressionsJsonArray);
		return result;

	}

	private JSONObject buildExistsFilter(QueryExistsFilter filter) throws JSONException{
		JSONObject result;
		result = buildBaseFilter(filter, QueryFilterType.EXISTS);
		QueryFilterGroup subFilters = filter.getSubFilters();
		// The sub-group is written only when it exists and has at least one item, and it goes
		// through buildGroupFilter directly, so it carries the group's filterType, logical
		// operation and root schema.
		if (subFilters != null && subFilters.getItems().size() != 0) {
			result.put("subFilters", buildGroupFilter(subFilters));
		}
		return result;
	}
}
