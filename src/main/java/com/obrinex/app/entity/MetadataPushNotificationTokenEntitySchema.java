/*
 * Predefined PushNotificationToken schema: a Token, used for display, with lookups to SysAdminUnit
 * and PushNotificationService.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

class MetadataPushNotificationTokenEntitySchema extends EntitySchema {

	MetadataPushNotificationTokenEntitySchema() {
		this.name = "PushNotificationToken";
		this.primaryDisplayColumnName = "Token";
		
		addSystemColumns();
		addColumn("Token");
		addLookupColumn("SysAdminUnit", 
				"SysAdminUnit");
		addLookupColumn("Service", 
				"PushNotificationService");
	}
}
