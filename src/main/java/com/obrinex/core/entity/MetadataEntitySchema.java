/*
 * Builds a schema from a JSON description: top-level fields first, then one column per element of
 * the columns array. Any JSONException, such as a missing required key, surfaces as
 * InvalidMetadataException. Unlike addSystemColumns, nothing is added beyond the listed columns.
 */
package com.obrinex.core.entity;

import com.obrinex.app.metadata.InvalidMetadataException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataEntitySchema extends EntitySchema {
	public MetadataEntitySchema(JSONObject metadata) throws InvalidMetadataException {
		try {
			this.name = metadata.getString("name");
			// optString gives an empty string for an absent key, so a missing display or image
			// column name becomes empty rather than keeping the base defaults Name and null.
			this.caption = metadata.optString("caption");
			this.primaryColumnName = metadata.getString("primaryColumnName");
			this.isVirtual = metadata.optBoolean("isVirtual");
			this.useRecordDeactivation = metadata.optBoolean("useRecordDeactivation");
			this.primaryDisplayColumnName = metadata.optString("primaryDisplayColumnName");
			this.primaryImageColumnName = metadata.optString("primaryImageColumnName");

			JSONArray columnsArray = metadata.getJSONArray("columns");
			for (int i = 0; i < columnsArray.length(); i++) {
				EntitySchemaColumn column = getColumn(columnsArray.getJSONObject(i));
				// A repeated column name overwrites the earlier one.
				columns.put(column.getName(), column);
			}
		} catch (JSONException e) {
			throw new InvalidMetadataException("Bad metadata format", e);
		}
	}

	/**
	 * The keys name, caption, isRequired and type are required; an unrecognised type string leaves
	 * the type null. The optional flags are applied only when present and not JSON null.
	 */
	private EntitySchemaColumn getColumn(JSONObject columnMetadata) throws JSONException {
		EntitySchemaColumn column = new EntitySchemaColumn(columnMetadata.getString("name"),
				columnMetadata.getString("caption"))
				.setRequired(columnMetadata.getBoolean("isRequired"))
				.setType(EntitySchemaColumnType.valueOfString(columnMetadata.getString("type")));

		if (!columnMetadata.isNull("isValueCloneable")) {
			column.setIsValueCloneable(columnMetadata.getBoolean("isValueCloneable"));
		}
		if (!columnMetadata.isNull("isIndexed")) {
			column.setIndexed(columnMetadata.getBoolean("isIndexed"));
		}
		if (!(columnMetadata.isNull("cascade"))) {
			column.setCascade(columnMetadata.getBoolean("cascade"));
		}
		// When defaultValue is present, defaultValueType becomes required.
		if (!(columnMetadata.isNull("defaultValue"))) {
			column.setDefaultValue(columnMetadata.get("defaultValue"));
			column.setDefaultValueType(EntitySchemaColumnDefSource.valueOfString(
					columnMetadata.getString("defaultValueType")));
		}
		if (column.getType() == EntitySchemaColumnType.LOOKUP) {
			if (columnMetadata.has("referenceSchemaName")) {
				column.setReferenceSchemaName(columnMetadata.getString("referenceSchemaName"));
			}
			if (columnMetadata.has("referenceColumnName")) {
				column.setReferenceColumnName(columnMetadata.getString("referenceColumnName"));
			}
		}

		return column;
	}
}
