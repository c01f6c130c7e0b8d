/*
 * Builds the JavaScript class definition for one entity schema as a string. It is an Ext.define
 * call whose body holds static schema properties and a config with the field list, followed by a
 * creation function that registers one column config per column and then calls initFields.
 * generate resets the shared builder and calls the append helpers in output order. Each helper
 * writes straight into that builder, so they only make sense inside generate, and their order
 * fixes the layout of the result. String values go through appendQuotedValueOrNull for quoting.
 */
package com.obrinex.cordova.common;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnDefSource;
import com.obrinex.core.entity.EntitySchemaColumnType;

import java.util.Map;

class ModelGenerator {
    /**
     * Recreated on every generate call, so one generator can produce the output for its schema
     * repeatedly.
     */
    private StringBuilder sourceCode;
    /**
     * Both indents start with a newline, so each append of them begins a new line indented by one
     * or two tabs.
     */
    private final String tab = "\n\t";
    private final String doubleTab = "\n\t\t";
    private EntitySchema schema;

    ModelGenerator(EntitySchema schema) {
        this.schema = schema;
    }

    String generate() {
        // 600 is only an initial capacity; the builder grows as needed.
        sourceCode = new StringBuilder(600);
        sourceCode.append("Ext.define(\"")
                .append(schema.getName())
                .append('"')
                .append(", {")
                .append(tab).append("extend: \"Terrasoft.model.BaseModel\",")
                .append(tab).append("alternateClassName: \"Terrasoft.model.").append(schema.getName()).append("\",");
        appendStaticsProperties();
        // The comma between the statics block and the config block is written here because neither
        // helper emits a trailing one.
        sourceCode.append(",");
        appendConfig();
        // Closes the class body; the creation function that follows becomes the third argument of
        // the define call.
        sourceCode.append("\n").append("}, ");
        appendCreatedFn();
        sourceCode.append(");");

        return sourceCode.toString();
    }

    private void appendStaticsProperties() {
        sourceCode.append(tab).append("statics: {")
                .append(doubleTab).append("ColumnConfigs: new Ext.util.MixedCollection(),")
                .append(doubleTab).append("PrimaryColumnName: ");
        appendQuotedValueOrNull(schema.getPrimaryColumnName());
        sourceCode.append(",")
                .append(doubleTab).append("PrimaryDisplayColumnName: ");
        appendQuotedValueOrNull(schema.getPrimaryDisplayColumnName());
        sourceCode.append(",")
                .append(doubleTab).append("PrimaryImageColumnName: ");
        appendQuotedValueOrNull(schema.getPrimaryImageColumnName());
        // Booleans are appended as bare true or false literals.
        sourceCode.append(",")
                .append(doubleTab).append("IsVirtual: ").append(schema.isVirtual()).append(",")
                .append(doubleTab).append("UseRecordDeactivation: ").append(schema.isUseRecordDeactivation()).append(",")
                .append(doubleTab).append("Caption: ");
        appendQuotedValueOrNull(schema.getCaption());
        sourceCode.append(tab).append("}");
    }

    private void appendConfig() {
        sourceCode.append(tab).append("config: {")
                .append(doubleTab).append("idProperty: ");
        // idProperty uses the same primary column name that was written to PrimaryColumnName in
        // the statics.
        appendQuotedValueOrNull(schema.getPrimaryColumnName());
        sourceCode.append(",").append(doubleTab);
        appendFieldNames();
        sourceCode.append(tab).append("}");
    }

    /**
     * Uses an empty separator for the first name and a comma afterwards, so the names Id and Name
     * produce fields: ["Id","Name"] with no trailing comma.
     */
    private void appendFieldNames() {
        sourceCode.append("fields: [");
        String separator = "";
        for (String fieldName : schema.getColumnNames()) {
            sourceCode.append(separator).append('"').append(fieldName).append('"');
            separator = ",";
        }
        sourceCode.append("]");
    }

    private void appendCreatedFn() {
        sourceCode.append("function() {");
        Map<String, EntitySchemaColumn> columns = schema.getColumns();
        // Columns are emitted in the map's iteration order, each as one ColumnConfigs.add call,
        // before initFields runs.
        for (Map.Entry<String, EntitySchemaColumn> columnEntry : columns.entrySet()) {
            appendColumnConfig(columnEntry.getValue());
        }
        sourceCode.append(tab).append("this.initFields();")
                .append("\n}");
    }

    /**
     * Null becomes the bare literal null. Double quotes and backslashes are escaped and CR/LF are
     * dropped so the literal stays on one line, e.g. a"b<newline>c becomes "a\"bc".
     */
    private void appendQuotedValueOrNull(String value) {
        if (value == null) {
            sourceCode.append("null");
            return;
        }
        int length = value.length();
        sourceCode.append('"');
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            if (character == '"' || character == '\\') {
                sourceCode.append('\\').append(character);
            } else if (character != '\n' && character != '\r') {
                sourceCode.append(character);
            }
        }
        sourceCode.append('"');
    }

    private void appendColumnConfig(EntitySchemaColumn column) {
        EntitySchemaColumnType columnType = column.getType();
        // Appending these Boolean values writes true or false, or null if a getter returns null.
        Boolean isValueCloneable = column.isValueCloneable();
        Boolean isRequired = column.getRequired();
        sourceCode.append(tab).append("this.ColumnConfigs.add(");
        appendQuotedValueOrNull(column.getName());
        sourceCode.append(", {")
                .append(doubleTab).append("columnType: ").append(getColumnTypeValueString(columnType)).append(",")
                .append(doubleTab).append("defValue: ");
        appendDefValueDefinition(column);
        sourceCode.append(",")
                .append(doubleTab).append("isValueCloneable: ").append(isValueCloneable).append(",")
                .append(doubleTab).append("isRequired: ").append(isRequired).append(",")
                .append(doubleTab).append("caption: ");
        appendQuotedValueOrNull(column.getCaption());
        // Only lookup columns get a modelName entry naming the referenced schema.
        if (schema.isLookupColumn(column.getName())) {
            sourceCode.append(",").append(doubleTab)
                    .append("modelName: ");
            appendQuotedValueOrNull(column.getReferenceSchemaName());
        }
        sourceCode.append(tab).append("});");
    }

    /**
     * Any column type not listed here falls through to the string column type.
     */
    private String getColumnTypeValueString(EntitySchemaColumnType columnType) {
        switch (columnType) {
            case GUID:
                return "Terrasoft.ColumnTypes." + "guid";
            case LOOKUP:
                return "Terrasoft.ColumnTypes." + "lookup";
            case INTEGER:
                return "Terrasoft.ColumnTypes." + "number";
            case DECIMAL:
                return "Terrasoft.ColumnTypes." + "decimal";
            case BOOLEAN:
                return "Terrasoft.ColumnTypes." + "bool";
            case DATE:
                return "Terrasoft.ColumnTypes." + "date";
            case DATETIME:
                return "Terrasoft.ColumnTypes." + "datetime";
            case TIME:
                return "Terrasoft.ColumnTypes." + "time";
            case IMAGE:
                return "Terrasoft.ColumnTypes." + "image";
            case BINARY:
                return "Terrasoft.ColumnTypes." + "binary";
            default:
                return "Terrasoft.ColumnTypes." + "string";
        }
    }

    /**
     * A null default writes the bare literal null. Otherwise it writes an object with a value,
     * escaped and quoted for strings and written through toString for other objects. It adds a
     * type entry unless the source is null or NONE; for example, default 5 with CONST gives {
     * value: 5, type: ...Const }.
     */
    private void appendDefValueDefinition(EntitySchemaColumn column) {
        EntitySchemaColumnDefSource defaultValueType = column.getDefaultValueType();
        Object defValue = column.getDefaultValue();

        if (defValue == null) {
            sourceCode.append("null");
            return;
        }

        sourceCode.append("{")
                .append(doubleTab).append("\t").append("value: ");
        if (defValue instanceof String) {
            appendQuotedValueOrNull((String) defValue);
        } else {
            sourceCode.append(defValue);
        }
        sourceCode.append(",");

        if (defaultValueType != null && defaultValueType != EntitySchemaColumnDefSource.NONE) {
            sourceCode.append(doubleTab).append("\t").append("type: ").append(
                    getModelColumnDefaultValueString(defaultValueType));
        }
        sourceCode.append(doubleTab).append("}");
    }

    /**
     * The caller never passes NONE or null, so the None branch is reached only by constants not
     * listed here.
     */
    private String getModelColumnDefaultValueString(EntitySchemaColumnDefSource defaultValueType) {
        switch (defaultValueType) {
            case CONST:
                return "Terrasoft.ModelColumnDefaultValueTypes." + "Const";
            case SETTINGS:
                return "Terrasoft.ModelColumnDefaultValueTypes." + "Settings";
            case SYSTEM_VALUE:
                return "Terrasoft.ModelColumnDefaultValueTypes." + "SystemValue";
            default:
                return "Terrasoft.ModelColumnDefaultValueTypes." + "None";
        }
    }
}
