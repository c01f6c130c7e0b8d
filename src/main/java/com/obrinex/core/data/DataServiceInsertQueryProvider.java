/*
 * Executes an InsertQuery remotely: the query is serialized to JSON, sent to DataService with the
 * INSERT method and the query id, and the affected-row count is read from the reply body.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.DataService;

import org.json.JSONObject;

/**
 * Провайдер для выполнения INSERT-запросов на стороне DataService.
 */
class DataServiceInsertQueryProvider extends ChangeQueryProvider {
	DataServiceInsertQueryProvider(InsertQuery query, EntitySchemaManager entitySchemaManager) {
		super(query, entitySchemaManager);
	}

	private String getRequestContent() throws Exception {
		InsertQuery insertQuery = (InsertQuery)query;
		JSONObject json = new DataServiceInsertBuilder(insertQuery, entitySchemaManager).build();
		return json.toString();
	}

	@Override
	public Long execute() throws Exception {
		// A new DataService is created for every execute call, and nothing is kept between calls.
		DataService dataService = new DataService();
		Response response = dataService.send(DataService.Method.INSERT, getRequestContent(), getQueryId());
		JSONObject body = response.getBodyJSONObject();
		return DataServiceQueryProviderResult.getChangeResult(body);
	}
}
