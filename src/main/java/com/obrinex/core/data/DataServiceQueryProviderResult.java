/*
 * Builds batch request bodies and turns DataService reply bodies into results.
 * getBatchRequestContent runs each query of a batch through getQueryData, which picks the insert,
 * update, delete or select builder and prefixes its JSON with a __type name, then collects the
 * items into one array. On the reply side, getChangeResult reads rowsAffected and getSelectResult
 * chooses a result-set builder by the requested class. The batch variants apply these to each
 * entry of the queryResults array in order.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Утилита для получения данных запросов к DataService и их результатов.
 */
class DataServiceQueryProviderResult {

	/**
	 * forChangeQueries decides which query kinds are accepted: true allows only insert, update and
	 * delete queries, and false allows only select queries. Any other query throws
	 * UnsupportedOperationException, which aborts the whole batch.
	 */
	private static JSONObject getQueryData(EntityQuery entityQuery,
			EntitySchemaManager entitySchemaManager, boolean forChangeQueries) throws Exception {
		String type = null;

		// Данные запроса.
		JSONObject queryData;
		if (forChangeQueries) {
			if (entityQuery instanceof InsertQuery) {
				DataServiceInsertBuilder builder = new DataServiceInsertBuilder((InsertQuery) entityQuery, entitySchemaManager);
				queryData = builder.build();
				type = "Terrasoft.Nui.ServiceModel.DataContract.InsertQuery";
			} else if (entityQuery instanceof UpdateQuery) {
				DataServiceUpdateBuilder builder = new DataServiceUpdateBuilder((UpdateQuery) entityQuery, entitySchemaManager);
				queryData = builder.build();
				type = "Terrasoft.Nui.ServiceModel.DataContract.UpdateQuery";
			} else if (entityQuery instanceof DeleteQuery) {
				DataServiceDeleteBuilder builder = new DataServiceDeleteBuilder((DeleteQuery) entityQuery, entitySchemaManager);
				queryData = builder.build();
				type = "Terrasoft.Nui.ServiceModel.DataContract.DeleteQuery";
			} else {
				String msg = "Select and change queries in one batch are not supported";
				throw new UnsupportedOperationException(msg);
			}
 		} else {
			if (entityQuery instanceof SelectQuery) {
				DataServiceSelectBuilder builder = new DataServiceSelectBuilder((SelectQuery) entityQuery, entitySchemaManager);
				queryData = builder.build();
				type = "Terrasoft.Nui.ServiceModel.DataContract.SelectQuery";
			} else {
				String msg = "Select and change queries in one batch are not supported";
				throw new UnsupportedOperationException(msg);
			}
		}

		// Данные запроса с указанием его типа.
		JSONObject itemJson = null;
		// __type is put first and the builder's keys are copied after it into a new object; a null
		// build result gives a null item, which getBatchRequestContent leaves out of the batch.
		if (queryData != null) {
			itemJson = new JSONObject();
			itemJson.put("__type", type);
			for (Iterator<?> iterator = queryData.keys();iterator.hasNext();) {
				String key = (String)iterator.next();
				itemJson.put(key, queryData.get(key));
			}
		}
		return itemJson;
	}

	private static JSONArray getBatchResults(JSONObject bodyJson) throws JSONException {
		return bodyJson.getJSONArray("queryResults");
	}

	static <T extends ResultSet> T getSelectResult(EntitySchemaManager entitySchemaManager,
			SelectQuery query, JSONObject selectResultData, Class<T> resultSetType) throws Exception {
		T result = null;
		DataServiceResultSetBuilder<?> builder;
		// The builder is chosen by exact class equality, so only EntityResultSet and JSONResultSet
		// are accepted; any other class, subclasses included, throws
		// UnsupportedOperationException.
		if (resultSetType == EntityResultSet.class) {
			builder = new DataServiceEntityResultSetBuilder(entitySchemaManager, query);
		} else if (resultSetType == JSONResultSet.class) {
			builder = new DataServiceJSONResultSetBuilder();
		} else {
			String msg = "There is no DataServiceResultSetBuilder for type \"" +resultSetType.getName() + "\"";
			throw new UnsupportedOperationException(msg);
		}
		try {
			result = (T)builder.build(selectResultData);
		} catch (OutOfMemoryError e) {
			throw new TooMuchDataException();
		}
		return result;
	}

	static Long getChangeResult(JSONObject bodyJson) throws JSONException {
		// getLong throws JSONException when rowsAffected is missing or not numeric, so such a
		// reply fails instead of yielding zero.
		return bodyJson.getLong("rowsAffected");
	}

	static <T extends ResultSet> List<T> getBatchSelectResult(EntitySchemaManager entitySchemaManager,
			BatchQuery batchQuery, JSONObject queryResultJson, Class<T> resultSetType) throws Exception {
		List<T> result = new ArrayList<T>();
		List<EntityQuery> queries = batchQuery.getQueries();
		JSONObject queryResultData;
		JSONArray queryResultDataArray = getBatchResults(queryResultJson);
		SelectQuery query;
		T resultSet;
		// Results are paired with queries by position: entry i of queryResults is built with query
		// i, which must be a SelectQuery. The loop runs over the reply's entries, so the batch
		// must hold at least that many queries.
		for (int index = 0; index < queryResultDataArray.length(); ++index) {
			query = (SelectQuery)queries.get(index);
			queryResultData = queryResultDataArray.getJSONObject(index);
			resultSet = getSelectResult(entitySchemaManager, query, queryResultData, resultSetType);
			result.add(resultSet);
		}
		return result;
	}

	static List<Long> getBatchChangeResult(JSONObject body) throws JSONException {
		List<Long> result = new ArrayList<Long>();
		JSONArray queryResultDataArray = body.getJSONArray("queryResults");
		JSONObject queryResultData;
		Long queryResult;
		for (int i = 0; i < queryResultDataArray.length(); ++i) {
			queryResultData = queryResultDataArray.getJSONObject(i);
			// Each entry yields its own row count; for example, a reply with two entries whose
			// rowsAffected are 1 and 0 gives the list [1, 0].
			queryResult = getChangeResult(queryResultData);
			result.add(queryResult);
		}
		return result;
	}

	/**
	 * Получение содержимого пакетного запроса.
	 * @param entitySchemaManager Менеджер схем данных.
	 * @param batchQuery Пакетный запрос.
	 * @param isChange Флаг, указывающий, что пакет состоит из запросов на изменение данных.
	 * @return Содержимое пакетного запроса.
	 * @throws Exception
	 */
	static String getBatchRequestContent(EntitySchemaManager entitySchemaManager,
			BatchQuery batchQuery, boolean isChange) throws Exception {
		List<EntityQuery> queries = batchQuery.getQueries();
		JSONObject queryJson = new JSONObject();

		JSONArray itemsJson = new JSONArray();
		JSONObject itemJson;
		for (EntityQuery entityQuery: queries) {
			itemJson = getQueryData(entityQuery, entitySchemaManager, isChange);
			if (itemJson != null) {
				itemsJson.put(itemJson);
			}
		}
		queryJson.put("items", itemsJson);
		return queryJson.toString();
	}
}
