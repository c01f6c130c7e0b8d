/*
 * Declares the SysDemoSite schema: system columns plus Url, UserName and Password, keyed by Id and
 * displayed by Url.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class DemoSiteEntitySchema extends EntitySchema {

	DemoSiteEntitySchema() {
		this.name = "SysDemoSite";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "Url";
		
		addSystemColumns();
		addColumn("Url");
		addColumn("UserName");
		addColumn("Password");
	}
}
