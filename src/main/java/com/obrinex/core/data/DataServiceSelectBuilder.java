/*
 * Serializes a SelectQuery into DataService request JSON. The base entity-query JSON is extended
 * with the column list, paging and option flags, and the filters from
 * DataServiceQueryBuilder.getFilters.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryColumns;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.EntitySchemaManager;

import org.json.JSONObject;

/**
 * Построитель SELECT-запроса к DataService.
 */
class DataServiceSelectBuilder extends DataServiceEntityQueryBuilder {

	DataServiceSelectBuilder(SelectQuery query, EntitySchemaManager entitySchemaManager) {
		super(query, entitySchemaManager);
	}

	@Override
	public JSONObject build() throws Exception {
		JSONObject json = super.build();
		SelectQuery selectQuery = (SelectQuery)query;
		QueryColumns columns = selectQuery.getColumns();
		// The columns key is left out when the query has no columns or an empty set, while the
		// allColumns flag is sent regardless.
		if (columns != null && !columns.isEmpty()) {
			DataServiceColumnsBuilder columnsBuilder = new DataServiceColumnsBuilder(columns);
			json.put("columns", columnsBuilder.build());
		}
		json.put("isDistinct", selectQuery.isDistinct());
		json.put("rowCount", selectQuery.getRowCount());
		json.put("rowsOffset", selectQuery.getRowsOffset());
		json.put("isPageable", selectQuery.isPageable());
		json.put("allColumns", selectQuery.isAllColumns());
		json.put("useLocalization", selectQuery.isUseLocalization());
		json.put("useRecordDeactivation", selectQuery.isUseRecordDeactivation());
		json.put("isHierarchical", selectQuery.isHierarchical());
		JSONObject filtersJson = DataServiceQueryBuilder.getFilters(selectQuery);
		// When getFilters returns null, org.json's put removes the key, so the request carries no
		// filters field.
		json.put("filters", filtersJson);
		return json;
	}
}
