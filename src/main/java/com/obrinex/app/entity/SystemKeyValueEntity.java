/*
 * Stores string values under keys in a system table whose key and value column names come from a
 * SystemKeyValueEntitySchema. Reads and saves both start with loadByKey, which selects the rows
 * matching the key and keeps the first one. saveKeyValue then either updates that loaded row or
 * inserts this instance as a new row.
 */
package com.obrinex.app.entity;

import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;

import java.util.List;
import java.util.UUID;

public abstract class SystemKeyValueEntity extends SystemEntity {

	public String getValueByKey(String key) throws DataQueryException {
		Entity entity = loadByKey(key);
		if (entity != null) {
			return entity.getString(getValueColumnName());
		}
		return null;
	}
	
	/**
	 * Updates the first row with this key if one exists. Otherwise it inserts this instance under
	 * a newly generated Id.
	 */
	public void saveKeyValue(String key, String value) throws DataQueryException {
		Entity entity = loadByKey(key);
		if (entity != null) {
			setColumnValues(entity, key, value);
			UpdateQuery update = entity.createUpdateQuery();
			getQueryExecutor().executeUpdate(update);
		} else {
			// Each insert takes a fresh Id, so saving several new keys through one instance
			// creates separate rows.
			setPrimaryValue(UUID.randomUUID().toString());
			setColumnValues(this, key, value);
			InsertQuery insert = createInsertQuery();
			getQueryExecutor().executeInsert(insert);
		}
	}
	
	private Entity loadByKey(String key) throws DataQueryException {
		SelectQuery select = createSelectQuery()
				.addColumn(getKeyColumnName())
				.addColumn(getValueColumnName());
		select.addFilter(new QueryCompareFilter(getKeyColumnName(), key));
		List<Entity> collection = getQueryExecutor().executeSelect(select);
		// If several rows share one key, only the first returned row is read or updated.
		if (!collection.isEmpty()) {
			return collection.get(0);
		}
		return null;
	}
	
	private void setColumnValues(Entity entity, String key, String value) {
		entity.set(getKeyColumnName(), key);
		entity.set(getValueColumnName(), value);
	}

	private String getKeyColumnName() {
		// Works only when createSchema returned a SystemKeyValueEntitySchema; any other schema
		// throws ClassCastException here.
		return ((SystemKeyValueEntitySchema)schema).getKeyColumnName();
	}

	private String getValueColumnName() {
		return ((SystemKeyValueEntitySchema)schema).getValueColumnName();
	}
}
