/*
 * Keeps, in a local cache table, one row per source record holding a file path and the record's
 * modification date, so callers can tell whether a cached file still matches its record. add
 * writes that row, keyed by the record's primary value. isActual reads the stored date back
 * through a select and compares it with the record's current ModifiedOn.
 */
package com.obrinex.app.entity;

import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.SQLInsertQueryBuilder;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryConflictResolution;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.util.Logger;

import java.util.Date;
import java.util.List;

/**
 * Вспомогательный класс для работы с кешем связанных с записью файлов
 */
public final class EntityFileCache {

    private static final String FILE_CACHE_SCHEMA_NAME = "SysMobileFileCache";

    private EntityFileCache() {}

    private static QueryExecutor getExecutor() {
        // Each call builds a new executor over the local data source.
        return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
    }

    private static Date getFileModifiedDate(String recordId)
            throws Exception {
        QueryCompareFilter filter = new QueryCompareFilter("Id", recordId);
        SelectQuery query = new SelectQuery(FILE_CACHE_SCHEMA_NAME).addColumn("ModifiedOn")
                .addFilter("recordIdFilter", filter);
        List<Entity> result = getExecutor().executeSelect(query);
        // A record with no cache row yields null, and only the first returned row is read.
        return !result.isEmpty() ? result.get(0).getDate("ModifiedOn") : null;
    }

    /**
     * Проверка актуальности кэша файлов для записи справочника
     * @param entity        Запись исходного справочника
     * @return              Признак актуальности кэша файлов
     */
    public static boolean isActual(Entity entity) {
        try {
            String recordId = entity.getPrimaryValue();
            Date modifiedOn = (Date) entity.get("ModifiedOn");
            Date fileModifiedOn = getFileModifiedDate(recordId);
            // A missing cache row counts as stale, and the dates must be equal: a record edited
            // after caching carries a newer ModifiedOn, so the comparison is nonzero and the
            // result is false.
            return fileModifiedOn != null && fileModifiedOn.compareTo(modifiedOn) == 0;
        } catch (Exception e) {
            // Any lookup failure is logged and reported as not actual, so no exception reaches the
            // caller.
            Logger.getInstance().error(e);
            return false;
        }
    }

    /**
     * Добавление информации о файле в БД кэша файлов
     * @param entity        Запись исходного справочника
     * @param filePath      Путь к файлу
     * @throws Exception
     */
    public static void add(Entity entity, String filePath) throws Exception {
        EntitySchema entitySchema = new SystemEntitySchemaManager().get(FILE_CACHE_SCHEMA_NAME);
        InsertQuery query = new InsertQuery(FILE_CACHE_SCHEMA_NAME)
                .putParameterValue(entitySchema.getPrimaryColumnName(), entity.getPrimaryValue())
                .putParameterValue("Path", filePath)
                .putParameterValue("ModifiedOn", entity.get("ModifiedOn"));
        // With REPLACE, adding the same record again overwrites its earlier row instead of
        // conflicting on the key, which refreshes the stored path and date.
        query.setConflictResolution(QueryConflictResolution.REPLACE);
        String sql = new SQLInsertQueryBuilder(query).build();
        // The insert runs as raw SQL on the database engine, not through the executor that reads
        // use.
        DBEngineManager.getInstance().executeChange(sql);
    }
}
