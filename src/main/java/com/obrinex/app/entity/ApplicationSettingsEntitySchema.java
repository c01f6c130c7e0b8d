/*
 * Defines the local SysMobileApplicationSettings table, keyed by Id and displayed by Login. It
 * holds the system columns plus connection, user, revision, sync-date and date-format settings.
 * Columns added without a type get whatever default addColumn applies. The typed columns are GUID,
 * INTEGER, DATETIME, DECIMAL or BOOLEAN.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class ApplicationSettingsEntitySchema extends EntitySchema {

	/**
	 * The constructor is package-private, so instances are created inside this package, as
	 * SystemEntitySchemaManager and ApplicationSettingsEntity do.
	 */
	ApplicationSettingsEntitySchema() {
		this.name = "SysMobileApplicationSettings";
		this.primaryColumnName = "Id";
		this.primaryDisplayColumnName = "Login";
		
		addSystemColumns();
		addColumn("Login");
		addColumn("Password");
		addColumn("WorkspaceId");
		addColumn("ServerUrl");
		addColumn("ContactId", EntitySchemaColumnType.GUID);
		addColumn("ContactName");
		addColumn("AccountId", EntitySchemaColumnType.GUID);
		addColumn("AccountName");
		addColumn("CultureName");
		addColumn("ApplicationRevision", EntitySchemaColumnType.INTEGER);
		addColumn("NewApplicationRevision", EntitySchemaColumnType.INTEGER);
		addColumn("BackgroundSyncMode", EntitySchemaColumnType.INTEGER);
		addColumn("LastSyncDate", EntitySchemaColumnType.DATETIME);
		addColumn("LastSysLogDate", EntitySchemaColumnType.DATETIME);
		addColumn("LastUpdateCheckDate", EntitySchemaColumnType.DATETIME);
		addColumn("WorkplaceCode");
		// Kept as text; ApplicationSettingsEntity.getProductInfo parses it into a JSON object.
		addColumn("ProductInfo");
		addColumn("UtcOffset", EntitySchemaColumnType.DECIMAL);
		addColumn("UserId", EntitySchemaColumnType.GUID);
		addColumn("IsDevMode", EntitySchemaColumnType.BOOLEAN);
		addColumn("AuthScheme");
		addColumn("DateTimeFormat");
		addColumn("DateFormat");
		addColumn("TimeFormat");
		addColumn("ShortMonthDayFormat");
		addColumn("ShortYearMonthFormat");
		addColumn("LastCallerIdSyncDate", EntitySchemaColumnType.DATETIME);
		addColumn("RestrictBackgroundMobileData", EntitySchemaColumnType.BOOLEAN);
		addColumn("ClientCertificateFilePath");
		addColumn("ClientCertificatePassword");
	}
}
