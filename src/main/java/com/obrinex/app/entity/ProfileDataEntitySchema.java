/*
 * Declares the SysMobileProfile key/value schema, displayed by Key; no primary column is set here.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class ProfileDataEntitySchema extends EntitySchema {

	ProfileDataEntitySchema() {
		this.name = "SysMobileProfile";
		this.primaryDisplayColumnName = "Key";
		
		addSystemColumns();
		addColumn("Key");
		addColumn("Value");
	}
}
