/*
 * Declares the SysMobileServer schema: system columns plus a Url, which is also the display
 * column.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class ServerEntitySchema extends EntitySchema {

	ServerEntitySchema() {
		this.name = "SysMobileServer";
		this.primaryDisplayColumnName = "Url";
		
		addSystemColumns();
		addColumn("Url");
	}
}
