/*
 * Key/value entity stored in the SysMobileData table through the SystemKeyValueEntity logic.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class SystemDataEntity extends SystemKeyValueEntity {

	@Override
	protected EntitySchema createSchema() {
		return new SystemDataEntitySchema();
	}
}
