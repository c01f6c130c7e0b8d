/*
 * Declares the SysMobileLog schema, with one row per action on a record: the model name, the
 * record Id and display value, the action, the column names, the time and an IsSplit flag.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class ExportLogEntitySchema extends EntitySchema {

	ExportLogEntitySchema() {
		this.name = "SysMobileLog";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "RecordPrimaryDisplayValue";
		
		addSystemColumns();
		addColumn("ModelName");
		addColumn("RecordId", EntitySchemaColumnType.GUID);
		addColumn("RecordPrimaryDisplayValue");
		addColumn("Action");
		addColumn("ColumnNames");
		addColumn("ActionDateTime", EntitySchemaColumnType.DATETIME);
		addColumn("IsSplit", EntitySchemaColumnType.BOOLEAN);
	}
}
