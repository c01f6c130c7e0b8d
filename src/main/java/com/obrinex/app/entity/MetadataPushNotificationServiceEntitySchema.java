/*
 * Predefined PushNotificationService schema used in place of metadata: Name, Settings, ClassName
 * and an Enabled flag.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

class MetadataPushNotificationServiceEntitySchema extends EntitySchema {

	MetadataPushNotificationServiceEntitySchema() {
		this.name = "PushNotificationService";
		
		addSystemColumns();
		addColumn("Name");
		addColumn("Settings");
		addColumn("ClassName");
		addColumn("Enabled", EntitySchemaColumnType.BOOLEAN);
	}
}
