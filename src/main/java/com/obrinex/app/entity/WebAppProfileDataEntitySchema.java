/*
 * Declares the SysMobileProfileData key/value schema, displayed by Key; no primary column is set
 * here.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class WebAppProfileDataEntitySchema extends EntitySchema {

	WebAppProfileDataEntitySchema() {
		this.name = "SysMobileProfileData";
		this.primaryDisplayColumnName = "Key";
		addSystemColumns();
		addColumn("Key");
		addColumn("Value");
	}
}
