/*
 * Key/value schema for SysMobileSettings whose key column is Code instead of the default Key.
 */
package com.obrinex.app.entity;

public class SettingsEntitySchema extends SystemKeyValueEntitySchema {
	
	private static final String DEFAULT_COLUMN_KEY = "Code";

	SettingsEntitySchema() {
		this.name = "SysMobileSettings";
	}
	
	@Override
	protected String getKeyColumnName() {
		return DEFAULT_COLUMN_KEY;
	}
}
