/*
 * Keeps feature flags as Code/Value rows in the local SysMobileFeature table and implements the
 * core feature set's load, add and remove operations on top of it. Each operation builds a fresh
 * query executor over the system entity schema and issues one query per item.
 */
package com.obrinex.app;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.Features;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryConflictResolution;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeaturesImpl extends Features {

	private static final String TABLE_NAME = "SysMobileFeature";
	private static final String TABLE_COLUMN_CODE = "Code";
	private static final String TABLE_COLUMN_VALUE = "Value";
	
	private QueryExecutor getExecutor() {
		return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
	}
	
	/**
	 * A query failure is logged rather than thrown, and the method returns whatever rows were
	 * collected before it, possibly an empty map. When a code appears in more than one row, the
	 * last row read wins.
	 */
	@Override
	protected Map<String, Integer> loadItems() {
		final Map<String, Integer> result = new HashMap<>();
		final SelectQuery selectQuery = new SelectQuery(TABLE_NAME)
			.addColumn(TABLE_COLUMN_CODE)
			.addColumn(TABLE_COLUMN_VALUE);
		try {
			for (Entity entity : getExecutor().executeSelect(selectQuery)) {
				final String code = entity.getString(TABLE_COLUMN_CODE);
				final Integer value = entity.getInt(TABLE_COLUMN_VALUE);
				result.put(code, value);
			}
		} catch (Exception e) {
			Logger.getInstance().error(e);
		} 
		return result;
	}

	@Override
	public void add(Map<String, Integer> items) throws Exception {
		final QueryExecutor queryExecutor = getExecutor();
		for (Map.Entry<String, Integer> item : items.entrySet()) {
			InsertQuery insertQuery = new InsertQuery(TABLE_NAME)
				.putParameterValue(TABLE_COLUMN_CODE, item.getKey())
				.putParameterValue(TABLE_COLUMN_VALUE, item.getValue()); 
			// With REPLACE, adding a code that already exists overwrites its value instead of
			// failing, so add also works as an update.
			insertQuery.setConflictResolution(QueryConflictResolution.REPLACE);
			queryExecutor.executeInsert(insertQuery);
		}
	}

	@Override
	public void remove(Set<String> keys) throws Exception {
		final QueryExecutor queryExecutor = getExecutor();
		// Runs one delete per key, filtered on Code equality, so a key with no stored row deletes
		// nothing.
		for (String key : keys) {
			final DeleteQuery deleteQuery = new DeleteQuery(TABLE_NAME);
			deleteQuery.addFilter(new QueryCompareFilter(TABLE_COLUMN_CODE, key));
			queryExecutor.executeDelete(deleteQuery);
		}
	}

	@Override
	public void removeAll() throws Exception {
		// Has no filter, so every feature row is deleted.
		final DeleteQuery deleteQuery = new DeleteQuery(TABLE_NAME);
		getExecutor().executeDelete(deleteQuery);
	}

}
