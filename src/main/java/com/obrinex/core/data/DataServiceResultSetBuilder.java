package com.obrinex.core.data;

import org.json.JSONObject;

/**
 * Интерфейс построителя {@link ResultSet полученных результатов запроса}.
 * @param <T> Тип получаемых {@link ResultSet результатов запроса}
 */
public interface DataServiceResultSetBuilder<T extends ResultSet> {
	/**
	 * Построение результата запроса по ответу DataService.
	 * @param selectResultData Данные ответа.
	 * @return Результат запроса.
	 * @throws Exception Вызывается в случае ошибки построения результата.
	 */
	T build(JSONObject selectResultData) throws Exception;
}
