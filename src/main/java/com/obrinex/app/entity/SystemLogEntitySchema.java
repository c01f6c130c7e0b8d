/*
 * Declares the SysLog schema: a Message, used for display, a Component and an integer Duration.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class SystemLogEntitySchema extends EntitySchema {

	SystemLogEntitySchema() {
		this.name = "SysLog";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "Message";
		
		addSystemColumns();
		addColumn("Message");
		addColumn("Component");
		addColumn("Duration", EntitySchemaColumnType.INTEGER);
	}
}
