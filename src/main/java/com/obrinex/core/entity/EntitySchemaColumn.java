/*
 * Definition of one schema column built with chained setters, each returning this, so a column can
 * be configured in one expression as EntitySchema and MetadataEntitySchema do. Unset properties
 * keep the defaults below: type STRING, all flags false, no default value with source NONE, and no
 * reference.
 */
package com.obrinex.core.entity;

public class EntitySchemaColumn {
    private String caption = null;
    /**
     * Boolean wrappers: the setters accept null, so these getters can return null as well as true
     * or false.
     */
    private Boolean isRequired = false;
    private Boolean isValueCloneable = false;
    private Boolean isIndexed = false;
    private Boolean isCascade = false;
    private EntitySchemaColumnType type = EntitySchemaColumnType.STRING;
    /**
     * Raw default as read from metadata, paired with defaultValueType, which tells where it comes
     * from.
     */
    private Object defaultValue = null;
    private EntitySchemaColumnDefSource defaultValueType = EntitySchemaColumnDefSource.NONE;
    private String referenceSchemaName = null;
    private String referenceColumnName = null;
    private String name;

    public EntitySchemaColumn(String name) {
        this.name = name;
    }

    /**
     * A null caption here still yields the name from getCaption.
     */
    public EntitySchemaColumn(String name, String caption) {
        this(name);
        this.caption = caption;
    }

    public EntitySchemaColumn setRequired(Boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public EntitySchemaColumn setIsValueCloneable(Boolean isValueCloneable) {
        this.isValueCloneable = isValueCloneable;
        return this;
    }

    public EntitySchemaColumn setIndexed(Boolean isIndexed) {
        this.isIndexed = isIndexed;
        return this;
    }

    public EntitySchemaColumn setCascade(Boolean isCascade) {
        this.isCascade = isCascade;
        return this;
    }

    public EntitySchemaColumn setType(EntitySchemaColumnType type) {
        this.type = type;
        return this;
    }

    public EntitySchemaColumn setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public EntitySchemaColumn setDefaultValueType(EntitySchemaColumnDefSource defaultValueType) {
        this.defaultValueType = defaultValueType;
        return this;
    }

    public EntitySchemaColumn setReferenceSchemaName(String referenceSchemaName) {
        this.referenceSchemaName = referenceSchemaName;
        return this;
    }

    public EntitySchemaColumn setReferenceColumnName(String referenceColumnName) {
        this.referenceColumnName = referenceColumnName;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the column name when no caption was given, so the result is null only if the
     * name is null too.
     */
    public String getCaption() {
        return caption == null ? getName() : caption;
    }

    public Boolean getRequired() {
        return isRequired;
    }

    public Boolean isValueCloneable() {
        return isValueCloneable;
    }

    public Boolean isIndexed() {
        return isIndexed;
    }

    public Boolean isCascade() {
        return isCascade;
    }

    public EntitySchemaColumnType getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public EntitySchemaColumnDefSource getDefaultValueType() {
        return defaultValueType;
    }

    /**
     * EntitySchema.addLookupColumn and MetadataEntitySchema set these two only on lookup columns.
     */
    public String getReferenceSchemaName() {
        return referenceSchemaName;
    }

    public String getReferenceColumnName() {
        return referenceColumnName;
    }
}
