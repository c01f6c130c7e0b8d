/*
 * Base schema for key/value tables: system columns, a key column that also serves for display, and
 * a value column, whose names subclasses may override.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public abstract class SystemKeyValueEntitySchema extends EntitySchema {

	private static final String DEFAULT_COLUMN_KEY = "Key";
	private static final String DEFAULT_COLUMN_VALUE = "Value";

	SystemKeyValueEntitySchema() {
		// These calls reach subclass overrides during construction, which is how
		// SettingsEntitySchema gets Code.
		this.primaryDisplayColumnName = getKeyColumnName();
		addSystemColumns();
		addColumn(getKeyColumnName());
		addColumn(getValueColumnName());
	}

	protected String getKeyColumnName() {
		return DEFAULT_COLUMN_KEY;
	}

	protected String getValueColumnName() {
		return DEFAULT_COLUMN_VALUE;
	}
}
