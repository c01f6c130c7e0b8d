/*
 * Key/value schema named SysMobileData that uses the default Key and Value columns.
 */
package com.obrinex.app.entity;

public class SystemDataEntitySchema extends SystemKeyValueEntitySchema {

	SystemDataEntitySchema() {
		this.name = "SysMobileData";
	}
}
