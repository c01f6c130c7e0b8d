package com.obrinex.app.sync;

import java.util.List;

/**
 * Obrinex 'Pull Changes' synchronization result handler
 */
public class ImportSyncHandler extends SyncResultHandler<SyncResult<List<String>>> {

	/**
	 * Invoked when single entity import finished.
	 *
	 * @param entityName the name of entity
	 * @param importedItems list of imported items
	 */
	public void onEntityImported(String entityName, List<String> importedItems){

	}

	/**
	 * calls in synchronization process for informing about import progress
	 *
	 * @param progresses sync progresses
	 */
	public void onProgress(List<ProgressInfo> progresses){

	}

}
