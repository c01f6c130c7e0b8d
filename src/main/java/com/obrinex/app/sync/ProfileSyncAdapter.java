/*
 * Downloads the profile body stored under one key and writes it as a Key/Value row into
 * SysMobileProfileData. When a handler is attached, it also reports that key as the single saved
 * id.
 */
package com.obrinex.app.sync;

import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.SQLiteQueryBuilder;
import com.obrinex.core.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileSyncAdapter extends SyncAdapter<ImportSyncHandler> {
	
	private String key;
	
	public ProfileSyncAdapter(String key) {
		this.key = key;
	}
	
	@Override
	protected void startSync() throws SynchronizationException {
		DataService dataService = new DataService();
		
		try {
			String bodyAsString = dataService.queryProfile(this.key).getBodyAsString();
			Map<String, Object> columnValues = new HashMap<String, Object>();
			columnValues.put("Key", this.key);
			columnValues.put("Value", bodyAsString);
			
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("SysMobileProfileData");
			// The row is built with the REPLACE conflict mode, so syncing the same key again goes
			// through the builder's replace path instead of a plain insert.
			String insertQuery = queryBuilder.buildInsert(columnValues, "REPLACE");
			DBEngineManager.getInstance().executeChange(insertQuery);
			
			// No stop check is made here. The result is set only when a handler exists, and it
			// lists just this adapter's key.
			if (shouldHandle()) {
				List<String> savedIds = new ArrayList<String>();
				savedIds.add(this.key);

				ImportSyncResult result = new ImportSyncResult(savedIds);
				this.handler.setResult(result);
			}
			
		} catch (Exception ex) {
			throw new SynchronizationException(ex);
		}
		
	}
	
}
