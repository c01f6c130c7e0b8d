/*
 * Declares the SysMobileWorkplace schema: each workplace has a Name, used for display, and a Code.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class WorkplaceEntitySchema extends EntitySchema {

	WorkplaceEntitySchema() {
		this.name = "SysMobileWorkplace";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "Name";
		
		addSystemColumns();
		addColumn("Name");
		addColumn("Code");
	}
}
