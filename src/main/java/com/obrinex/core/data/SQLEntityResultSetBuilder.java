/*
 * Turns the rows of a DBSelectResult into Entity objects of the select query's root schema. For
 * each row, createEntity walks the selected columns in order and pairs each one with the value at
 * the same result index. setColumnValue stores that value directly, or, for a lookup sub-column
 * path, descends through referenced entities and creates them as needed. Values are converted to
 * the schema column's type before setRaw. A lookup value that arrives as a string becomes a
 * reference entity that carries only its primary value.
 */
package com.obrinex.core.data;

import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryColumns;
import com.obrinex.core.data.query.QueryExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.db.DBSelectResult;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SQLEntityResultSetBuilder implements SQLResultSetBuilder<ResultSet<List<Entity>>> {

    private final EntitySchemaManager entitySchemaManager;
    private final EntitySchema rootEntitySchema;
    private final SelectQuery query;

    SQLEntityResultSetBuilder(EntitySchemaManager entitySchemaManager, SelectQuery query) {
        this.entitySchemaManager = entitySchemaManager;
        this.rootEntitySchema = entitySchemaManager.get(query.getEntityName());
        this.query = query;
    }

    private Entity createEntity(DBSelectResult dbResult) {
        Entity entity = new Entity(this.rootEntitySchema);
        // When all columns are requested, the set comes from the root schema. Values are read by
        // position, so its order must match the column order of the executed select.
        QueryColumns querySelectColumns =
                this.query.isAllColumns() ? QueryColumns.getInstanceForAllColumns(this.rootEntitySchema) : this.query.getColumns();

        int resultColumnIndex = 0;
        for (Map.Entry<String, QueryColumn> columnPair : querySelectColumns.entrySet()) {
            QueryExpression columnExpression = columnPair.getValue().getExpression();
            if (columnExpression instanceof QueryColumnExpression) {
                setColumnValue(entity, ((QueryColumnExpression) columnExpression).getColumnPath(),
                        dbResult.getObject(resultColumnIndex));
            }

            // Incremented for every selected column, including function expressions whose value is
            // skipped, so indexes stay aligned with the result columns.
            resultColumnIndex++;
        }

        return entity;
    }

    private void setColumnValue(Entity entity, String columnPath, Object valueObject) {
        if (!ColumnUtils.isLookupSubColumn(columnPath)) {
            this.setEntityColumnValue(entity, columnPath, valueObject);
        } else {
            List<String> columnPathColumns = ColumnUtils.splitLookupPathColumns(columnPath);
            // The accumulated lookup path starts as null at the root entity.
            this.setLookupSubColumnValue(entity, columnPathColumns, valueObject, null);
        }
    }

    private void setLookupSubColumnValue(Entity entity, List<String> columnPathColumns, Object value, String columnPath) {
        // Consumes the first segment, so the list shrinks by one at each level of recursion.
        String columnName = columnPathColumns.remove(0);
        // A segment the entity does not have ends the walk, and the value is left unset.
        if (!entity.hasColumn(columnName)) {
            return;
        }
        // A non-lookup segment, or the last segment, is written to the current entity as an
        // ordinary column.
        if (!entity.isLookupColumn(columnName) || columnPathColumns.size() <= 0) {
            this.setEntityColumnValue(entity, columnName, value);
        } else {
            // A null value creates no reference entity, so an empty lookup stays null instead of
            // becoming an empty related entity.
            if (value == null) {
                return;
            }

            String lookupPath = EntityValueConverter.getColumnPath(columnPath, columnName);
            Entity referenceEntity = entity.getEntity(columnName);
            // The reference entity is reused once set, so several sub-columns of the same lookup
            // within a row fill one shared entity.
            if (referenceEntity == null) {
                EntitySchemaColumn entitySchemaColumn = entity.getEntitySchema().getColumn(columnName);
                EntitySchema referenceEntitySchema = this.entitySchemaManager.get(entitySchemaColumn.getReferenceSchemaName());
                referenceEntity = new Entity(referenceEntitySchema);
                entity.setRaw(columnName, referenceEntity);
            }

            // Example: segments [A, B] with A a lookup on the root. A is removed and [B] remains,
            // so the code descends into entity A. There B is removed, the list is empty, and B is
            // set on A's entity.
            this.setLookupSubColumnValue(referenceEntity, columnPathColumns, value, lookupPath);
        }
    }

    private void setEntityColumnValue(Entity entity, String columnPath, Object value) {
        if (!entity.hasColumn(columnPath)) {
            return;
        }

        EntitySchemaColumn entitySchemaColumn = entity.getEntitySchema().getColumn(columnPath);
        Object convertedValue = this.convertValue(value, entitySchemaColumn);

        entity.setRaw(columnPath, convertedValue);
    }

    private Object convertValue(Object value, EntitySchemaColumn entitySchemaColumn) {
        // Nulls pass through unconverted for every column type.
        if (value == null) {
            return null;
        }

        EntitySchemaColumnType schemaColumnType = entitySchemaColumn.getType();
        if (schemaColumnType == EntitySchemaColumnType.LOOKUP) {
            String referenceEntityName = entitySchemaColumn.getReferenceSchemaName();
            return convertLookupValue(value, referenceEntityName);
        }

        return EntityValueConverter.convert(schemaColumnType, value, false);
    }

    private Entity convertLookupValue(Object lookupValue, String referenceEntityName) {
        // A lookup value that is not a String yields null, leaving the lookup unset.
        if (!(lookupValue instanceof String)) {
            return null;
        }

        EntitySchema referenceEntitySchema = this.entitySchemaManager.get(referenceEntityName);
        Entity referenceEntity = new Entity(referenceEntitySchema);
        referenceEntity.setPrimaryValue(lookupValue.toString());

        return referenceEntity;
    }

    @Override
    public ResultSet<List<Entity>> build(DBSelectResult dbSelectResult) {
        List<Entity> result = new ArrayList<>();

        // createEntity only reads values by index, so the loop relies on hasNext to move to each
        // next row.
        while (dbSelectResult.hasNext()) {
            Entity entity = this.createEntity(dbSelectResult);
            result.add(entity);
        }

        return new EntityResultSet(result);
    }
}
