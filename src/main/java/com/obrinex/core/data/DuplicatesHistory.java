/*
 * Reads the DuplicatesHistory schema from the remote data source, which maps an old record id and
 * its schema name to a newer id. findPrimaryRecord looks up the new id for one entity by matching
 * its primary value and schema name. loadNewData lists old ids with schema names, optionally only
 * the rows modified since a date. Both run a fresh QueryExecutor against REMOTE and turn any
 * failure into a logged error and an empty answer.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Справочник обновления ID.
 */
public class DuplicatesHistory {

	private static final String DUPLICATES_HISTORY_SCHEMA_NAME = "DuplicatesHistory";

	/**
	 * Колонка со старым (неактуальным) ID записи.
	 */
	public static final String COLUMN_OLD_RECORD_ID = "OldRecordId";

	/**
	 * Колонка с актуальным ID записи.
	 */
	public static final String COLUMN_NEW_RECORD_ID = "NewRecordId";

	/**
	 * Колонка с названием объекта.
	 */
	public static final String COLUMN_SCHEMA_NAME = "SchemaTableName";

	private final EntitySchemaManager entitySchemaManager;

	/**
	 * Конструктор.
	 * @param entitySchemaManager Менеджер схем данных.
	 */
	public DuplicatesHistory(EntitySchemaManager entitySchemaManager) {
		this.entitySchemaManager = entitySchemaManager;
	}

	/**
	 * Находит актуальный ID записи для дубля.
	 * @param deadDuplicate Дублирующая запись.
	 * @return актуальный ID записи.
	 */
	public String findPrimaryRecord(Entity deadDuplicate) {
		final SelectQuery query = new SelectQuery(DUPLICATES_HISTORY_SCHEMA_NAME)
				.addColumn(COLUMN_NEW_RECORD_ID)
				.setFilters(createFilters(deadDuplicate));
		try {
			QueryExecutor executor = new QueryExecutor(DataSourceType.REMOTE, entitySchemaManager);
			List<Entity> res = executor.executeSelect(query);
			// Only the first row is used when several match. With no match, or on any exception,
			// null is returned, so callers cannot tell a missing mapping from a failed request.
			if (!res.isEmpty()) {
				return res.get(0).getString(COLUMN_NEW_RECORD_ID);
			}
		} catch (Exception e) {
			Logger.getInstance().error(e);
			return null;
		}
		return null;
	}

	/**
	 * Получить список сущностей,
	 * изменённых начиная с указанной даты.
	 * @param fromDate - Дата.
	 * @return список сущностей.
	 */
	public List<Entity> loadNewData(Date fromDate) {
		final SelectQuery query = new SelectQuery(DUPLICATES_HISTORY_SCHEMA_NAME)
				.addColumn(COLUMN_OLD_RECORD_ID)
				.addColumn(COLUMN_SCHEMA_NAME);
		// A null fromDate leaves the query unfiltered, so every row of the schema is loaded.
		if (fromDate != null) {
			QueryParameter fromParam = new QueryParameter(fromDate, DataValueType.DATE_TIME);
			QueryParameterExpression fromParamExpr = new QueryParameterExpression(fromParam);
			QueryCompareFilter modifiedFilter = new QueryCompareFilter("ModifiedOn", fromParamExpr);
			// GREATER_OR_EQUAL includes rows whose ModifiedOn equals fromDate exactly.
			modifiedFilter.setComparisonType(QueryComparisonType.GREATER_OR_EQUAL);
			query.setFilters(modifiedFilter);
		}
		try {
			QueryExecutor executor = new QueryExecutor(DataSourceType.REMOTE, entitySchemaManager);
			return executor.executeSelect(query);
		} catch (Exception e) {
			Logger.getInstance().error(e);
			// Failures yield an empty list, which looks the same as there being no new rows.
			return new ArrayList<>();
		}
	}

	private QueryFilterGroup createFilters(Entity deadDuplicate) {
		String recordId = deadDuplicate.getPrimaryValue();
		String schemaName = deadDuplicate.getSchemaName();
		// The two filters compare against the entity's primary value and schema name, and the
		// group combines them with whatever logical operator QueryFilterGroup uses by default.
		QueryCompareFilter oldRecordFilter = new QueryCompareFilter(COLUMN_OLD_RECORD_ID, recordId);
		QueryCompareFilter schemaNameFilter = new QueryCompareFilter(COLUMN_SCHEMA_NAME, schemaName);
		QueryFilterGroup filters = new QueryFilterGroup();
		filters.addFilter(oldRecordFilter);
		filters.addFilter(schemaNameFilter);
		return filters;
	}
}
