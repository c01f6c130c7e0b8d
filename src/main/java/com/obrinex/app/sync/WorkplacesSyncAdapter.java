/*
 * Downloads the workplace list and upserts each workplace's Id, Name and Code into
 * SysMobileWorkplace in a single batch. Rows for workplaces absent from the response are left
 * untouched.
 */
package com.obrinex.app.sync;

import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.SQLiteQueryBuilder;
import com.obrinex.core.service.MobileDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkplacesSyncAdapter extends SyncAdapter<SyncHandler> {
	
	@Override
	protected void startSync() throws SynchronizationException {
		try {

			List<String> insertQueries = new ArrayList<String>();
			MobileDataService dataService = new MobileDataService();
			JSONArray jsonWorkplaces = dataService.getWorkplaces();
			// Checked once after the download. A stop requested later does not interrupt query
			// building or the batch.
			if (this.isStopped()) {
				return;
			}
			for (int i = 0; i < jsonWorkplaces.length(); i++) {
				// A workplace missing Id, Name or Code throws here, before the batch runs, so no
				// workplace from this response is written.
				JSONObject jsonWorkplace = jsonWorkplaces.getJSONObject(i);
				Map<String, Object> columnValues = new HashMap<String, Object>();
				columnValues.put("Id", jsonWorkplace.getString("Id"));
				columnValues.put("Name", jsonWorkplace.getString("Name"));
				columnValues.put("Code", jsonWorkplace.getString("Code"));
				SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				queryBuilder.setTables("SysMobileWorkplace");
				// A new builder per workplace keeps each REPLACE insert independent. The REPLACE
				// mode makes a repeated Id overwrite its row instead of failing.
				String insertQuery = queryBuilder.buildInsert(columnValues, "REPLACE");
				insertQueries.add(insertQuery);
			}
			// An empty server list skips the database call entirely.
			if (!insertQueries.isEmpty()) {
				DBEngineManager.getInstance().executeBatchChange(insertQueries);
			}
		} catch (Exception ex) {
			throw new SynchronizationException(ex);
		}
	}
}
