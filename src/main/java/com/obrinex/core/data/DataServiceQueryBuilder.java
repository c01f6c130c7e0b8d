/*
 * Holds static helpers shared by the insert, update and select builders. getColumnValues turns a
 * query's column-value expressions into an items object keyed by column name. getFilters yields
 * the filter JSON: it takes ready-made JSON filters first and otherwise serializes the query's
 * filter group.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.FilterableQuery;
import com.obrinex.core.data.query.QueryColumnValues;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.QueryExpressionSerializer;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryFilterSerializer;
import com.obrinex.core.data.query.QueryLogicalOperatorType;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;

import java.util.Map;

import org.json.JSONObject;

/**
 * Построитель JSON-запросов к DataService.
 * Cодержит методы для формирования JSON-содержимого запросов.
 */
class DataServiceQueryBuilder {

	static JSONObject getColumnValues(EntitySchema schema, QueryColumnValues columnValues)  throws Exception{
		JSONObject json = new JSONObject();
		JSONObject itemsJson = new JSONObject();
		String columnName;
		QueryExpression columnValueExpression;
		// Binary and image columns are skipped.
		for (Map.Entry<String, QueryExpression> item: columnValues.entrySet()) {
			columnName = item.getKey();
			EntitySchemaColumn column = schema.getColumn(columnName);
			// A column name the schema does not know is skipped as well, so it silently disappears
			// from the request instead of failing.
			if (column == null || column.getType() == EntitySchemaColumnType.BINARY
					|| column.getType() == EntitySchemaColumnType.IMAGE) {
				continue;
			}
			columnValueExpression = item.getValue();
			QueryExpressionSerializer serializer = new QueryExpressionSerializer(columnValueExpression);
			JSONObject columnValueJson = serializer.serialize();
			itemsJson.put(columnName, columnValueJson);
		}
		json.put("items", itemsJson);
		return json;
	}

	static JSONObject getFilters(FilterableQuery query) throws Exception {
		// JSON filters already set on the query take priority, and the filter group is serialized
		// only when they are null; null is returned when both are absent.
		JSONObject filtersJson = query.getJsonFilters();
		if (filtersJson == null && query.getFilters() != null) {
			QueryFilterGroup filters = query.getFilters();
			QueryLogicalOperatorType filterType = filters.getLogicalOperation();
			// A top-level group whose operator is not AND is nested as the single member
			// "mainFilter" of a new group, so the serialized root is that new group and the
			// original operator sits one level down.
			if (!filterType.equals(QueryLogicalOperatorType.AND)) {
				QueryFilterGroup wrapperFilter = new QueryFilterGroup();
				wrapperFilter.addFilter("mainFilter", filters);
				QueryFilterSerializer filterSerializer = new QueryFilterSerializer(wrapperFilter);
				filtersJson = filterSerializer.serialize();
			} else {
				QueryFilterSerializer filterSerializer = new QueryFilterSerializer(filters);
				filtersJson = filterSerializer.serialize();
			}
		}
		return filtersJson;
	}
}
