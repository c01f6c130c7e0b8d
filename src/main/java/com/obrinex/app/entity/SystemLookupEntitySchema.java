/*
 * Declares the SysMobileLookup schema: system columns plus a Name.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class SystemLookupEntitySchema extends EntitySchema {

	SystemLookupEntitySchema() {
		this.name = "SysMobileLookup";
		addSystemColumns();
		addColumn("Name");
	}
}
