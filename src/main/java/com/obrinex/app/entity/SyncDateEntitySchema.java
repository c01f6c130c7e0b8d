/*
 * Declares the SysMobileSyncDate schema, which stores a LastSyncDate per ModelName and Key. It is
 * package-private, so it is created inside this package, by SystemEntitySchemaManager.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

class SyncDateEntitySchema extends EntitySchema {

	SyncDateEntitySchema() {
		this.name = "SysMobileSyncDate";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "ModelName";
		
		addSystemColumns();
		addColumn("ModelName", EntitySchemaColumnType.STRING);
		addColumn("Key", EntitySchemaColumnType.STRING);
		addColumn("LastSyncDate", EntitySchemaColumnType.DATETIME);
	}
}
