/*
 * Serializes an UpdateQuery into DataService request JSON. The base entity-query JSON gets the new
 * column values, checked against the entity's schema, and the query's filters.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import org.json.JSONObject;

/**
 * Построитель UPDATE-запроса к DataService.
 */
public class DataServiceUpdateBuilder extends DataServiceEntityQueryBuilder {

	public DataServiceUpdateBuilder(UpdateQuery query, EntitySchemaManager entitySchemaManager) {
		super(query, entitySchemaManager);
	}

	@Override
	public JSONObject build() throws Exception {
		JSONObject json = super.build();
		UpdateQuery updateQuery = (UpdateQuery)query;
		String columnValuesEntityName = updateQuery.getEntityName();
		EntitySchema schema = entitySchemaManager.get(columnValuesEntityName);
		json.put("columnValues", DataServiceQueryBuilder.getColumnValues(schema, updateQuery.getColumnValues()));
		JSONObject filtersJson = DataServiceQueryBuilder.getFilters(updateQuery);
		// With no filters at all, getFilters returns null and put drops the key, so no filters
		// field is sent.
		json.put("filters", filtersJson);
		return json;
	}
}
