/*
 * Declares SysMobileSyncErrorLog: an error's Title, Text and AdditionalData, tied through a lookup
 * column to a SysMobileLog row.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class SyncErrorLogEntitySchema extends EntitySchema {

	SyncErrorLogEntitySchema() {
		this.name = "SysMobileSyncErrorLog";
		this.primaryColumnName = "Id";
		
		addSystemColumns();
		addLookupColumn("SysMobileLog", 
				"SysMobileLog");
		addColumn("Title");
		addColumn("Text");
		addColumn("AdditionalData");
	}
}
