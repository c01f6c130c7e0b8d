package com.obrinex.app.sync;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryConflictResolution;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Класс для хранения и получения последней даты синхронизации Entity на клиенте.
 *
 */
class EntitySyncDate {

    /**
     * A null key selects rows whose Key is null instead of comparing Key with null, so get and set
     * find the same row for a model that has no key.
     */
    private static QueryFilter getFilterByKey(final String key) {
        if (key == null) {
            return new QueryIsNullFilter("Key");
        }
        return new QueryCompareFilter("Key", key);
    }

    /**
     * Получает последнюю дату синхронизации указанной Entity
     *
     * @param modelName название Entity
     * @param key       Entity может иметь фильтр, чтобы отсечь неактуальные данные
     * @return последняя дата синхронизази Entity или null, если данные для указанной Entity еще ни разу не синхронизировались
     */
    public static Date get(final String modelName, final String key) throws Exception {
        SystemEntitySchemaManager schemaManager = new SystemEntitySchemaManager();
        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
        SelectQuery selectQuery = new SelectQuery("SysMobileSyncDate")
                .addColumn("LastSyncDate");
        selectQuery.addFilter(new QueryCompareFilter("ModelName", modelName));
        selectQuery.addFilter(getFilterByKey(key));

        List<Entity> entities = queryExecutor.executeSelect(selectQuery);
        // Only the first matching row is used, and no order is set, so at most one row per model
        // and key is expected.
        if (entities.size() > 0) {
            return entities.get(0).getDate("LastSyncDate");
        }
        return null;
    }

    /**
     * Сохраняет дату последней синхронизации указанной Entity
     *
     * @param modelName    название Entity
     * @param key          Entity может иметь фильтр, чтобы отсечь неактуальные данные.
     * @param lastSyncDate последняя дата синхронизации
     */
    public static void set(final String modelName, final String key, final Date lastSyncDate) throws Exception {
        EntitySchemaManager schemaManager = new SystemEntitySchemaManager();
        String primaryColumnName = schemaManager.get("SysMobileSyncDate").getPrimaryColumnName();

        QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
        SelectQuery selectQuery = new SelectQuery("SysMobileSyncDate")
                .addColumn(primaryColumnName);
        selectQuery.addFilter(new QueryCompareFilter("ModelName", modelName));
        selectQuery.addFilter(getFilterByKey(key));

        List<Entity> entities = queryExecutor.executeSelect(selectQuery);

        // Reusing the existing primary value makes the REPLACE insert overwrite that row instead
        // of adding a second row for the same model and key.
        String recordId;
        if (entities.size() > 0) {
            recordId = entities.get(0).getPrimaryValue();
        } else {
            recordId = UUID.randomUUID().toString();
        }
        InsertQuery insertQuery = new InsertQuery("SysMobileSyncDate")
                .putParameterValue(primaryColumnName, recordId)
                .putParameterValue("ModelName", modelName)
                .putParameterValue("Key", key)
                .putParameterValue("LastSyncDate", lastSyncDate);

        // REPLACE makes the insert an upsert on the primary column: a new id adds a row, and an
        // existing id overwrites it.
        insertQuery.setConflictResolution(QueryConflictResolution.REPLACE);
        queryExecutor.executeInsert(insertQuery);
    }
}
