package com.obrinex.app.sync;

import com.obrinex.core.data.ColumnUtils;
import com.obrinex.core.data.SQLUpdateQueryBuilder;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.SQLiteQueryBuilder;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns entities into SQL statements and runs them as one batch. saveStrategy decides whether
 * related lookup entities are written too.
 */
class SQLiteStorage {
	
	private EntitySchemaManager entitySchemaManager;

	private ImportSaveStrategy saveStrategy = ImportSaveStrategy.DEFAULT;
	
	public SQLiteStorage(EntitySchemaManager entitySchemaManager) {
		this.entitySchemaManager = entitySchemaManager;
	}
	
	/**
	 * Gets entity column value
	 * Lookup value converts to reference id
	 * Date & DateTime values converts to ISO format
	 */
	private Object getColumnValue(Object value, EntitySchemaColumnType columnType) {
		Object queryValue = value;
		switch (columnType) {
		case LOOKUP:
			Entity lookupEntity = (Entity)value;
			queryValue = lookupEntity.getPrimaryValue();
			break;
		case DATE:
			queryValue = DateTimeUtils.toISOString((Date)value, false);
			break;
		case TIME:
			queryValue = DateTimeUtils.toISOString((Date)value, false);
			break;
		case DATETIME:
			queryValue = DateTimeUtils.toISOString((Date)value, true);
			break;
		default:
			break;
		}
		return queryValue;
	}
	
	/**
	 * Create insert query for entity
	 * @param insertQueries list to add the queries to
	 * @param entity entity to insert
	 * @param conflictMode conflict resolution used in the insert query
	 */
	private void addInsertQueries(List<String> insertQueries, Entity entity, String conflictMode) {
		// prepare query parameters
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String tableName = entity.getSchemaName();
		queryBuilder.setTables(tableName);
		// get column values
		Iterator<Map.Entry<String, Object>> columnValuesIter = entity.iterator();
		Map<String, Object> columnValues = new HashMap<String, Object>();
		while (columnValuesIter.hasNext()) {
			Map.Entry<String, Object> entryValue = columnValuesIter.next();
			String columnPath = entryValue.getKey();
			Object value = entryValue.getValue();
			// Null values are left out of the insert. Because REPLACE rewrites the whole row,
			// those columns take the table default instead of keeping an old value.
			if (value == null) {
				continue;
			}
			EntitySchemaColumnType columnType = entity.getEntitySchema().getColumnType(columnPath);
			Object columnValue = this.getColumnValue(value, columnType);
			// A lookup column is stored under its related column name. The related entity itself
			// is written only when it carries more than one value and has a primary value.
			if (columnType == EntitySchemaColumnType.LOOKUP) {
				String relatedColumnName = ColumnUtils.getRelatedColumnName(columnPath);
				columnValues.put(relatedColumnName, columnValue);
				Entity lookupEntity = (Entity)value;
				if ((columnValue != null) && (lookupEntity.getValues().size() > 1)) {
					if ((this.saveStrategy == ImportSaveStrategy.INSERT_OR_UPDATE_LOOKUPS) ||
							(this.saveStrategy == ImportSaveStrategy.INSERT_OR_IGNORE_LOOKUPS)) {
						// Create separate update query for an already existing related entity
						if (this.saveStrategy == ImportSaveStrategy.INSERT_OR_UPDATE_LOOKUPS) {
							// The update is queued before the IGNORE insert. An existing related
							// row gets the new values, and a missing one is created without
							// overwriting anything.
							this.addUpdateQuery(insertQueries, lookupEntity);
						}
						// Create insert query to skip the case when related entity wasn't loaded previously
						this.addInsertQueries(insertQueries, lookupEntity, "IGNORE");
					}
				}
			} else {
				columnValues.put(columnPath, columnValue);
			}
		}
		// insert query
		String query = queryBuilder.buildInsert(columnValues, conflictMode);
		// This is queued after any nested lookup queries, so related rows are written before the
		// row that references them.
		insertQueries.add(query);
	}
	
	/**
	 * Adds update query to save entity
	 */
	private void addUpdateQuery(List<String> insertQueries, Entity entity) {
		UpdateQuery updateQuery = entity.createUpdateQuery(true);
		// An update with no column values is skipped rather than building an empty statement.
		if (updateQuery.getColumnValues().entrySet().size() == 0) {
			return;
		}
		SQLUpdateQueryBuilder updateQueryBuilder = new SQLUpdateQueryBuilder(updateQuery, this.entitySchemaManager);
		String query = updateQueryBuilder.build();
		insertQueries.add(query);
	}
	
	/**
	 * Inserts the entities in one batch and returns their primary values
	 */
	public List<String> insert(List<Entity> items) throws Exception {
		List<String> savedIds = new ArrayList<String>();
		List<String> insertQueries = new ArrayList<String>();
		for (Entity item : items) {
			// Ids are returned in input order and only for top-level items, never for nested
			// lookups. Empty input runs no batch and returns an empty list.
			savedIds.add(item.getPrimaryValue());
			// insert query
			this.addInsertQueries(insertQueries, item, "REPLACE");
		}
		if (insertQueries.size() > 0) {
			DBEngineManager.getInstance().executeBatchChange(insertQueries);
		}
		return savedIds;
	}
	
	public void setSaveStrategy(ImportSaveStrategy strategy) {
		this.saveStrategy = strategy;
	}
}
