package com.obrinex.core.data;

import org.json.JSONObject;

/**
 * Построитель {@link JSONResultSet результата выполнения запроса} в виде
 * списка записей.
 */
public class DataServiceJSONResultSetBuilder
		implements DataServiceResultSetBuilder<ResultSet<JSONObject>>{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultSet<JSONObject> build(JSONObject rows){
		// Unlike the entity builder, this needs no schema manager or query; the rows are wrapped
		// directly.
		return new JSONResultSet(rows);
	}
}
