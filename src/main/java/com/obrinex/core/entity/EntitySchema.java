/*
 * Describes a table: its name, caption, primary, display and image column names, and a map of
 * column definitions keyed by name. Subclasses fill the protected fields and the map, either
 * through the addColumn helpers or directly, and Entity reads them to convert values and build
 * queries.
 */
package com.obrinex.core.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EntitySchema {
	public static final String SYSTEM_COLUMN_CREATED_BY = "CreatedBy";
	public static final String SYSTEM_COLUMN_CREATED_ON = "CreatedOn";
	public static final String SYSTEM_COLUMN_MODIFIED_BY = "ModifiedBy";
	public static final String SYSTEM_COLUMN_MODIFIED_ON = "ModifiedOn";
	public static final String SYSTEM_COLUMN_RECORD_INACTIVE = "RecordInactive";

	/**
	 * Defaults used when a subclass leaves a field alone: no name, primary column Id, display
	 * column Name, no image column.
	 */
	protected String name = null;
	protected String caption = "";
	protected String primaryColumnName = "Id";
	protected boolean isVirtual = false;
	protected boolean useRecordDeactivation = false;
	protected String primaryDisplayColumnName = "Name";
	protected String primaryImageColumnName = null;

	protected Map<String, EntitySchemaColumn> columns = new HashMap<String, EntitySchemaColumn>();

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getPrimaryColumnName() {
		return primaryColumnName;
	}

	public boolean isVirtual() {
		return isVirtual;
	}

	public boolean isUseRecordDeactivation() {
		return useRecordDeactivation;
	}

	public String getPrimaryDisplayColumnName() {
		return primaryDisplayColumnName;
	}

	public String getPrimaryImageColumnName() {
		return primaryImageColumnName;
	}

	/**
	 * Live key set of the column map, so it reflects later additions; getColumns returns a copy
	 * instead.
	 */
	public Set<String> getColumnNames() {
		return columns.keySet();
	}

	public boolean hasColumn(String name) {
		return columns.containsKey(name);
	}

	public EntitySchemaColumn getColumn(String name) {
		return columns.get(name);
	}

	/**
	 * Returns null for an unknown column, so isLookupColumn is false for it.
	 */
	public EntitySchemaColumnType getColumnType(String name) {
		EntitySchemaColumn column = getColumn(name);

		return column == null ? null : column.getType();
	}

	public boolean isLookupColumn(String columnName) {
		return getColumnType(columnName) == EntitySchemaColumnType.LOOKUP;
	}

	public Map<String, EntitySchemaColumn> getColumns() {
		return new HashMap<String, EntitySchemaColumn>(columns);
	}

	/**
	 * Case-sensitive match on four names; RecordInactive is not included. Entity skips these
	 * columns when building insert and update values.
	 */
	public static boolean isSystemColumn(String columnName) {
		return columnName.equals(SYSTEM_COLUMN_CREATED_ON) || columnName.equals(SYSTEM_COLUMN_MODIFIED_ON) ||
			   columnName.equals(SYSTEM_COLUMN_CREATED_BY) || columnName.equals(SYSTEM_COLUMN_MODIFIED_BY);
	}

	/**
	 * Adds the key column as Id whatever primaryColumnName holds; the two audit user columns are
	 * lookups into Contact by its Id.
	 */
	protected void addSystemColumns() {
		addColumn("Id", EntitySchemaColumnType.GUID);
		addLookupColumn(SYSTEM_COLUMN_CREATED_BY, "Contact");
		addColumn(SYSTEM_COLUMN_CREATED_ON, EntitySchemaColumnType.DATETIME);
		addLookupColumn(SYSTEM_COLUMN_MODIFIED_BY, "Contact");
		addColumn(SYSTEM_COLUMN_MODIFIED_ON, EntitySchemaColumnType.DATETIME);
	}

	/**
	 * Putting a name that already exists replaces the earlier column.
	 */
	protected void addColumn(String columnName, EntitySchemaColumnType columnType) {
		EntitySchemaColumn column = new EntitySchemaColumn(columnName).setType(columnType);
		columns.put(columnName, column);
	}

	protected void addColumn(String columnName) {
		EntitySchemaColumn column = new EntitySchemaColumn(columnName).setType(EntitySchemaColumnType.STRING);
		columns.put(columnName, column);
	}

	protected void addLookupColumn(String columnName, String referenceSchemaName) {
		EntitySchemaColumn column = new EntitySchemaColumn(columnName)
				.setType(EntitySchemaColumnType.LOOKUP)
				.setReferenceColumnName("Id")
				.setReferenceSchemaName(referenceSchemaName);
		columns.put(columnName, column);
	}
}
