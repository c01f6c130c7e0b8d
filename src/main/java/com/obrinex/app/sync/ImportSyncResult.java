/*
 * Holds the list of imported item ids as the sync result; the no-argument constructor starts with
 * an empty ArrayList.
 */
package com.obrinex.app.sync;

import java.util.ArrayList;
import java.util.List;

public class ImportSyncResult extends SyncResult<List<String>>{

	ImportSyncResult(){
		this(new ArrayList<String>());
	}

	ImportSyncResult(List<String> result){
		super(result);
	}

}
