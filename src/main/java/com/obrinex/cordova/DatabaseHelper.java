/*
 * Runs inserts and a table-existence check on the engine from DBEngineManager, and formats dates
 * as GMT strings. insert fills a missing Id, executes the built SQL, then may log a create in the
 * export log under that same Id.
 */
package com.obrinex.cordova;

import com.obrinex.app.sync.ExportLog;
import com.obrinex.app.sync.ExportLogOperation;
import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.SQLInsertQueryBuilder;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.db.DBEngine;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.DBSelectResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class DatabaseHelper {

	/**
	 * Logs the create under the entity name and the Id that insert has already filled; the cast
	 * requires that Id to be a String.
	 */
	private boolean insertLog(InsertQuery query) throws DataQueryException {
		new ExportLog().add(query.getEntityName(), (String) query.getParameterValue("Id"), ExportLogOperation.CREATE, new ArrayList<>());
		return true;
	}

	public String formatDatetime(Date date) {
		// Epoch zero formats as 1970-01-01 00:00:00.000Z; the Z is literal text, so the zone set
		// below decides the clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		return dateFormat.format(date);
	}

	public DBEngine getDBEngine() {
		return DBEngineManager.getInstance();
	}

	public Long insert(InsertQuery query, boolean generateChangeLogData)
			throws Exception {
		DBEngine engine = getDBEngine();
		if (query.getParameterValue("Id") == null) {
			query.putParameterValue("Id", UUID.randomUUID().toString());
		}
		SQLInsertQueryBuilder builder = new SQLInsertQueryBuilder(query);
		Long id = engine.executeChange(builder.build());
		// Reached only if executeChange returned, so a failed insert leaves no log entry.
		if (generateChangeLogData) {
			insertLog(query);
		}
		return id;
	}

	public boolean checkTableExists(String tableName)
			throws Exception {
		// Quotes are doubled so the name stays inside the SQL string literal
		String query = "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '"
				+ String.valueOf(tableName).replace("'", "''") + "'";
		DBEngine engine = getDBEngine();
		DBSelectResult result = engine.executeSelect(query);
		// A matching row selects the constant 1, so any row means the table exists.
		if (result.hasNext()) {
			try {
				return result.getInt(0) == 1;
			} finally {
		    	result.close();
			}
		}
		result.close();
		return false;
	}

}
