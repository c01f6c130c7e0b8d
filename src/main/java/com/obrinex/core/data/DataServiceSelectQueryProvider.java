/*
 * Executes a SelectQuery remotely: DataServiceSelectBuilder serializes the query, which is sent to
 * DataService with the SELECT method and the query id. The reply body is handed to
 * getSelectResult, which builds the result set of the class the caller asks for.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.net.Response;
import com.obrinex.core.service.DataService;

import org.json.JSONObject;

/**
 * Провайдер для выполнения SELECT-запросов на стороне DataService.
 */
class DataServiceSelectQueryProvider extends SelectQueryProvider {
	DataServiceSelectQueryProvider(SelectQuery query, EntitySchemaManager entitySchemaManager) {
		super(query, entitySchemaManager);
	}

	private String getRequestContent() throws Exception {
		SelectQuery selectQuery = (SelectQuery)query;
		JSONObject json = new DataServiceSelectBuilder(selectQuery, entitySchemaManager).build();
		return json.toString();
	}

	@Override
	public <T extends ResultSet> T execute(Class<T> resultSetType) throws Exception {
		DataService dataService = new DataService();
		Response response = dataService.send(DataService.Method.SELECT, getRequestContent(), getQueryId());
		JSONObject body = response.getBodyJSONObject();
		SelectQuery selectQuery = (SelectQuery)query;
		// resultSetType must be EntityResultSet.class or JSONResultSet.class; any other class
		// throws UnsupportedOperationException after the request has already been sent.
		return DataServiceQueryProviderResult.getSelectResult(entitySchemaManager, selectQuery, body, resultSetType);
	}
}
