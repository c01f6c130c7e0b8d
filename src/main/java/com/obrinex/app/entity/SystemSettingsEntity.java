/*
 * Key/value entity over the SysMobileSettings table, keyed by its Code column.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class SystemSettingsEntity extends SystemKeyValueEntity {

	@Override
	protected EntitySchema createSchema() {
		return new SettingsEntitySchema();
	}
}
