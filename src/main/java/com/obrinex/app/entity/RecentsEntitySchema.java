/*
 * Declares the SysMobileRecents schema. Each row points at one record by ModelName and GUID
 * RecordId, plus an IsValid flag, and is keyed by Id.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class RecentsEntitySchema extends EntitySchema {

	RecentsEntitySchema() {
		this.name = "SysMobileRecents";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "ModelName";
		
		addSystemColumns();
		addColumn("ModelName");
		addColumn("RecordId", EntitySchemaColumnType.GUID);
		addColumn("IsValid", EntitySchemaColumnType.BOOLEAN);
	}
}
