/*
 * Serializes an InsertQuery into DataService request JSON. It extends the base entity-query JSON
 * with a columnValues object built against the schema of the query's entity.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import org.json.JSONObject;

/**
 * Построитель INSERT-запроса к DataService.
 */
class DataServiceInsertBuilder extends DataServiceEntityQueryBuilder {

	DataServiceInsertBuilder(InsertQuery query, EntitySchemaManager entitySchemaManager) {
		super(query, entitySchemaManager);
	}

	@Override
	public JSONObject build() throws Exception {
		JSONObject json = super.build();
		InsertQuery insertQuery = (InsertQuery)query;
		String columnValuesEntityName = insertQuery.getEntityName();
		// The schema is looked up by the query's entity name so that getColumnValues can drop
		// columns the schema lacks or types as binary or image.
		EntitySchema schema = entitySchemaManager.get(columnValuesEntityName);
		json.put("columnValues",
				DataServiceQueryBuilder.getColumnValues(schema, insertQuery.getColumnValues()));
		return json;
	}
}
