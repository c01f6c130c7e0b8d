/*
 * Produces the ordered SQLite statements that bring local tables in line with entity schemas. New
 * entities get tables and indexes, modified ones get added columns and index changes, and
 * cascade-delete triggers come last. build handles new entities first, then modified ones, which
 * are compared with the old schema manager passed to setModifiedEntities. Both steps record the
 * referenced entities whose cascade settings matter. Only then are those entities' triggers
 * rebuilt, by scanning every entity in allEntities. Virtual entities are never given tables or
 * index changes.
 */
package com.obrinex.app.sync;

import com.obrinex.core.data.SQLQueryBuilder;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EntitySchemaSQLBuilder {
    /**
     * Appended to the referenced entity's name to form its single cascade-delete trigger, e.g.
     * Account gives AccountOnCascadeDeleteTrigger.
     */
    private static final String TRIGGER_NAME_SUFFIX = "OnCascadeDeleteTrigger";

    /**
     * Names compared against the old schemas; null unless setModifiedEntities was called.
     */
    private Set<String> modifiedEntities;
    /**
     * Every entity scanned for cascade lookups when triggers are rebuilt, not only the new or
     * modified ones.
     */
    private Set<String> allEntities;
    /**
     * Output of the current build call, recreated on each call.
     */
    private List<String> sqls;
    /**
     * Referenced entities whose cascade-delete trigger must be rebuilt, filled while new and
     * modified columns are processed.
     */
    private Set<String> cascadeTriggersEntities;
    /**
     * May be null, in which case no tables are created.
     */
    private Set<String> newEntities;

    /**
     * Schemas before the change, used only to compare modified entities.
     */
    private EntitySchemaManager oldEntitySchemaManager;
    private EntitySchemaManager entitySchemaManager;

    EntitySchemaSQLBuilder(Set<String> allEntities, Set<String> newEntities, EntitySchemaManager entitySchemaManager) {
        if (allEntities == null || entitySchemaManager == null) {
            throw new IllegalArgumentException("List of all entities and entity schema manager must be specified");
        }
        this.allEntities = allEntities;
        this.newEntities = newEntities;
        this.entitySchemaManager = entitySchemaManager;
    }

    void setModifiedEntities(Set<String> modifiedEntities, EntitySchemaManager entitySchemaManager) {
        this.modifiedEntities = modifiedEntities;
        this.oldEntitySchemaManager = entitySchemaManager;
    }

    /**
     * Can be called more than once, since each call starts a fresh statement list and trigger set.
     * Triggers come last because they need the cascade marks collected by the two earlier steps.
     */
    List<String> build() {
        sqls = new ArrayList<>();
        cascadeTriggersEntities = new HashSet<>();
        if (newEntities != null) {
            addNewEntitiesSql(newEntities);
        }
        if (modifiedEntities != null) {
            addModifiedEntitiesSql(modifiedEntities);
        }
        if (cascadeTriggersEntities.size() > 0) {
            addCascadeTriggersSql();
        }
        return sqls;
    }

    private void addNewEntitiesSql(Set<String> newEntities) {
        for (String entityName : newEntities) {
            EntitySchema entitySchema = entitySchemaManager.get(entityName);
            if (entitySchema.isVirtual()) {
                continue;
            }
            addNewEntitySql(entitySchema);
        }
    }

    private void addNewEntitySql(EntitySchema entitySchema) {
        // Any existing table is dropped first, so its rows are lost and the create always builds
        // it with the current columns.
        sqls.add(getDropTableSql(entitySchema));
        sqls.add(getCreateTableSql(entitySchema));
        for (Map.Entry<String, EntitySchemaColumn>
                columnEntry : entitySchema.getColumns().entrySet()) {
            EntitySchemaColumn column = columnEntry.getValue();
            // Index statements and cascade marks follow the create, since the table must exist
            // before its indexes.
            addNewColumnStatements(entitySchema, column);
        }
    }

    private String getDropTableSql(EntitySchema entitySchema) {
        return "DROP TABLE IF EXISTS " + encodeName(entitySchema.getName());
    }

    private String getCreateTableSql(EntitySchema entitySchema) {
        return "CREATE TABLE IF NOT EXISTS " +
                encodeName(entitySchema.getName()) + " (" + getColumnsSql(entitySchema) + ")";
    }

    private String encodeName(String name) {
        return SQLQueryBuilder.escapeKeywords(name);
    }

    private String getColumnsSql(EntitySchema entitySchema) {
        // Joins column definitions with a comma and space, with none after the last. Example
        // before keyword escaping: a primary Id of type INTEGER plus a lookup Contact gives Id
        // INTEGER NOT NULL PRIMARY KEY, ContactId TEXT.
        StringBuilder stringBuilder = new StringBuilder(120);
        String primaryKeyColumnName = entitySchema.getPrimaryColumnName();
        Map<String, EntitySchemaColumn> columns = entitySchema.getColumns();
        int i = 0;
        int columnsSize = columns.size();
        for (Map.Entry<String, EntitySchemaColumn> e : columns.entrySet()) {
            i++;
            EntitySchemaColumn column = e.getValue();
            stringBuilder.append(getColumnDefinition(column, primaryKeyColumnName));
            if (i != columnsSize) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }

    private String getColumnDefinition(EntitySchemaColumn column, String primaryColumnName) {
        EntitySchemaColumnType entitySchemaColumnType = column.getType();
        // Lookup columns are stored under their name with Id appended; every other column keeps
        // its schema name.
        String columnName = getColumnName(column.getName(), entitySchemaColumnType);
        String sqlColumnType = getByEntitySchemaColumnType(entitySchemaColumnType);
        String columnDefinition = encodeName(columnName) + " " + sqlColumnType;
        // Only the primary column gets constraints; the rest are plain typed columns.
        if (column.getName().equals(primaryColumnName)) {
            columnDefinition += " NOT NULL PRIMARY KEY";
        }
        return columnDefinition;
    }

    private String getColumnName(String name, EntitySchemaColumnType entitySchemaColumnType) {
        if (entitySchemaColumnType == EntitySchemaColumnType.LOOKUP) {
            return getLookupColumnName(name);
        }
        return name;
    }

    private String getLookupColumnName(String columnName) {
        return columnName + "Id";
    }

    private String getByEntitySchemaColumnType(EntitySchemaColumnType entitySchemaColumnType) {
        // Date, time and date-time all map to DATETIME, binary and image to BLOB, and any type not
        // listed, lookups included, becomes TEXT.
        switch (entitySchemaColumnType) {
            case INTEGER:
                return "INTEGER";
            case DATETIME:
                return "DATETIME";
            case DATE:
                return "DATETIME";
            case BINARY:
                return "BLOB";
            case IMAGE:
                return "BLOB";
            case BOOLEAN:
                return "BOOLEAN";
            case TIME:
                return "DATETIME";
            default:
                return "TEXT";
        }
    }

    private void addNewColumnStatements(EntitySchema entitySchema, EntitySchemaColumn entitySchemaColumn) {
        // A cascade lookup marks the entity it references, whose trigger must then delete this
        // entity's rows.
        if (entitySchemaColumn.isCascade()) {
            cascadeTriggersEntities.add(entitySchemaColumn.getReferenceSchemaName());
        }
        String columnName = entitySchemaColumn.getName();
        // The primary column is always indexed, besides any column flagged as indexed.
        if (columnName.equals(entitySchema.getPrimaryColumnName()) || entitySchemaColumn.isIndexed()) {
            sqls.add(getCreateIndexSQL(entitySchema, columnName));
        }
    }

    private void addModifiedColumnStatements(EntitySchema entitySchema,
                                             EntitySchemaColumn newColumn, EntitySchemaColumn oldColumn) {
        // Turning cascade on or off both mark the referenced entity; a rebuilt trigger with no
        // cascading column left is only dropped.
        if (newColumn.isCascade() != oldColumn.isCascade()) {
            cascadeTriggersEntities.add(newColumn.getReferenceSchemaName());
        }
        // Only a change of the indexed flag produces a statement: a create when it is turned on, a
        // drop when it is turned off.
        if (newColumn.isIndexed() != oldColumn.isIndexed()) {
            String columnName = newColumn.getName();
            if (newColumn.isIndexed()) {
                sqls.add(getCreateIndexSQL(entitySchema, columnName));
            } else {
                String indexName = getIndexName(entitySchema, columnName);
                sqls.add(getDropIndexSQL(indexName));
            }
        }
    }

    private String getIndexName(EntitySchema entitySchema, String columnName) {
        // Built from the schema column name, not the stored Id-suffixed name, so create and drop
        // agree. Example: entity Contact with lookup Account gives IContactAccount, indexing
        // column AccountId.
        return "I" + entitySchema.getName() + columnName;
    }

    private String getCreateIndexSQL(EntitySchema entitySchema, String columnName) {
        String indexName = getIndexName(entitySchema, columnName);
        // The column must exist in the new schema, since its type decides the stored name.
        columnName = getColumnName(columnName, entitySchema.getColumn(columnName).getType());
        return "CREATE INDEX IF NOT EXISTS " + encodeName(indexName) + " ON "
                + encodeName(entitySchema.getName()) + "(" + encodeName(columnName) + ")";
    }

    private String getDropIndexSQL(String indexName) {
        return "DROP INDEX IF EXISTS " + encodeName(indexName);
    }

    /**
     * Both managers must know each name in the set; the old one supplies the previous columns.
     */
    private void addModifiedEntitiesSql(Set<String> modifiedEntities) {
        for (String entityName : modifiedEntities) {
            EntitySchema oldEntitySchema = oldEntitySchemaManager.get(entityName);
            EntitySchema entitySchema = entitySchemaManager.get(entityName);
            // Virtual entities have no table to alter.
            if (entitySchema.isVirtual()) {
                continue;
            }
            addModifiedEntitySql(entitySchema, oldEntitySchema);
        }
    }

    private void addModifiedEntitySql(EntitySchema entitySchema, EntitySchema oldEntitySchema) {
        // Only columns of the new schema are examined; an existing column whose cascade and index
        // flags are unchanged adds nothing.
        for (Map.Entry<String, EntitySchemaColumn> entry : entitySchema.getColumns().entrySet()) {
            String columnName = entry.getKey();
            EntitySchemaColumn column = entry.getValue();
            if (!oldEntitySchema.hasColumn(columnName)) {
                // New columns are appended with ALTER TABLE, then get the same index and cascade
                // handling as a new entity's columns.
                sqls.add(getAddNewColumnSql(entitySchema, column.getName()));
                addNewColumnStatements(entitySchema, column);
            } else {
                addModifiedColumnStatements(entitySchema, column, oldEntitySchema.getColumn(columnName));
            }
        }
    }

    private String getAddNewColumnSql(EntitySchema entitySchema, String columnName) {
        EntitySchemaColumn newColumn = entitySchema.getColumn(columnName);
        String primaryColumnName = entitySchema.getPrimaryColumnName();
        return "ALTER TABLE " + encodeName(entitySchema.getName()) + " ADD COLUMN "
                + getColumnDefinition(newColumn, primaryColumnName);
    }

    private void addCascadeTriggersSql() {
        // Keyed by referenced entity; each list holds the cascade lookups pointing at it across
        // all entities, since one trigger deletes from every referencing table.
        Map<String, List<TriggerInfo>> triggerConfigs = new HashMap<>();
        for (String entitySchemaName : allEntities) {
            EntitySchema entitySchema = entitySchemaManager.get(entitySchemaName);
            if (entitySchema.isVirtual()) {
                continue;
            }
            putTriggerConfigsIfNeeded(triggerConfigs, entitySchema);
        }
        if (triggerConfigs.size() > 0) {
            appendCascadeDeleteTriggersSql(triggerConfigs);
        }
    }

    private void putTriggerConfigsIfNeeded(Map<String, List<TriggerInfo>> triggerConfigs,
                                           EntitySchema entitySchema) {
        for (Map.Entry<String, EntitySchemaColumn> entry : entitySchema.getColumns().entrySet()) {
            EntitySchemaColumn column = entry.getValue();
            if (column.getType() == EntitySchemaColumnType.LOOKUP) {
                if (cascadeTriggersEntities.contains(column.getReferenceSchemaName())) {
                    String referenceSchemaName = column.getReferenceSchemaName();
                    // References to entities unknown to the manager are skipped and get no
                    // trigger.
                    if (!entitySchemaManager.has(referenceSchemaName)) {
                        continue;
                    }
                    // The list is created even for a non-cascade lookup, so a marked entity whose
                    // cascades were all turned off still gets its trigger dropped.
                    List<TriggerInfo> schemaTriggers = triggerConfigs.get(referenceSchemaName);
                    if (schemaTriggers == null) {
                        schemaTriggers = new ArrayList<>();
                        triggerConfigs.put(referenceSchemaName, schemaTriggers);
                    }
                    if (column.isCascade()) {
                        schemaTriggers.add(new TriggerInfo(
                                entitySchema.getName(), column.getName(), column.getReferenceColumnName()));
                    }
                }
            }
        }
    }

    private void appendCascadeDeleteTriggersSql(Map<String, List<TriggerInfo>> triggerConfigs) {
        // Iteration follows HashMap order, so trigger statements for different entities come in no
        // fixed order.
        for (Map.Entry<String, List<TriggerInfo>> schemaTriggers : triggerConfigs.entrySet()) {
            String entityName = schemaTriggers.getKey();
            List<TriggerInfo> schemaTriggersItems = schemaTriggers.getValue();
            EntitySchema entitySchema = entitySchemaManager.get(entityName);
            addTriggerStatements(entitySchema, schemaTriggersItems);
        }
    }

    private void addTriggerStatements(EntitySchema entitySchema, List<TriggerInfo> schemaTriggersItems) {
        // The old trigger is always dropped; a new one is created only when some lookup still
        // cascades.
        sqls.add(getDropTriggerForCascadeDeleteSQL(entitySchema));
        if (schemaTriggersItems.size() > 0) {
            sqls.add(getCreateTriggerForCascadeDeleteSQL(entitySchema, schemaTriggersItems));
        }
    }

    private String getDropTriggerForCascadeDeleteSQL(EntitySchema entitySchema) {
        return "DROP TRIGGER IF EXISTS " + encodeName(entitySchema.getName() + TRIGGER_NAME_SUFFIX);
    }

    private String getCreateTriggerForCascadeDeleteSQL(EntitySchema entitySchema,
                                                       List<TriggerInfo> entityTriggerInfoList) {
        // Example before keyword escaping: CREATE TRIGGER AccountOnCascadeDeleteTrigger BEFORE
        // DELETE ON Account BEGIN ... END.
        StringBuilder stringBuilder = new StringBuilder(120);
        stringBuilder.append("CREATE");
        stringBuilder.append(" ");
        stringBuilder.append("TRIGGER");
        stringBuilder.append(" ");
        stringBuilder.append(encodeName(getTriggerName(entitySchema)));
        stringBuilder.append(" ");
        stringBuilder.append("BEFORE");
        stringBuilder.append(" ");
        stringBuilder.append("DELETE");
        stringBuilder.append(" ");
        stringBuilder.append("ON");
        stringBuilder.append(" ");
        stringBuilder.append(encodeName(entitySchema.getName()));
        stringBuilder.append(" ");
        stringBuilder.append("BEGIN");
        stringBuilder.append(" ");
        appendDeleteTriggersBody(stringBuilder, entityTriggerInfoList);
        stringBuilder.append("END");
        return stringBuilder.toString();
    }

    private String getTriggerName(EntitySchema entitySchema) {
        return entitySchema.getName() + TRIGGER_NAME_SUFFIX;
    }

    private void appendDeleteTriggersBody(StringBuilder stringBuilder,
                                          List<TriggerInfo> entityTriggerInfoList) {
        // One DELETE per cascading lookup, each ending with a semicolon and a space. Example:
        // lookup Contact.Account referencing Account.Id gives DELETE FROM Contact WHERE
        // Contact.AccountId = OLD.Id;
        for (TriggerInfo triggerInfo : entityTriggerInfoList) {
            stringBuilder.append("DELETE");
            stringBuilder.append(" ");
            stringBuilder.append("FROM");
            stringBuilder.append(" ");
            stringBuilder.append(encodeName(triggerInfo.entitySchemaName));
            stringBuilder.append(" ");
            stringBuilder.append("WHERE");
            stringBuilder.append(" ");
            stringBuilder.append(encodeName(triggerInfo.entitySchemaName));
            stringBuilder.append(".");
            stringBuilder.append(encodeName(getLookupColumnName(triggerInfo.columnName)));
            stringBuilder.append(" ");
            stringBuilder.append("=");
            stringBuilder.append(" ");
            stringBuilder.append("OLD");
            stringBuilder.append(".");
            stringBuilder.append(encodeName(triggerInfo.referenceColumnName));
            stringBuilder.append("; ");
        }
    }

    /**
     * One cascading lookup: the referencing entity, the schema name of its lookup column and the
     * referenced column that is matched against the deleted row.
     */
    private static class TriggerInfo {
        private final String entitySchemaName;
        private final String columnName;
        private final String referenceColumnName;

        TriggerInfo(String entitySchemaName, String columnName, String referenceColumnName) {
            this.entitySchemaName = entitySchemaName;
            this.columnName = columnName;
            this.referenceColumnName = referenceColumnName;
        }
    }
}
