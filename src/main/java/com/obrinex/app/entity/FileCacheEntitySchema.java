/*
 * Declares the SysMobileFileCache schema: one STRING Path per row, keyed by Id and displayed by
 * that Path.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class FileCacheEntitySchema extends EntitySchema {

	FileCacheEntitySchema() {
		this.name = "SysMobileFileCache";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "Path";
		
		addSystemColumns();
		addColumn("Path", EntitySchemaColumnType.STRING);
	}
}
