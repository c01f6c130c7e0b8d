/*
 * Declares the SysMobileWebAppSetting schema of Name and Value pairs; no display column is set
 * here.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;

public class WebAppSettingEntitySchema extends EntitySchema {

	WebAppSettingEntitySchema() {
		this.name = "SysMobileWebAppSetting";
		addSystemColumns();
		addColumn("Name");
		addColumn("Value");
	}
}
