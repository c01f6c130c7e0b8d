/*
 * Records, in the local SysMobileFileCache table, where the downloaded file of an entity record is
 * stored, together with the record's ModifiedOn. Rows are keyed by the record's primary value. add
 * writes or replaces that row. tryGetPath reads the stored path back, optionally only when the
 * cached row is not older than the record.
 */
package com.obrinex.app.data;

import com.obrinex.app.entity.SystemEntitySchemaManager;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.DataValueType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.SQLInsertQueryBuilder;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.QueryColumnExpression;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryConflictResolution;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;

import java.util.List;

final class EntityFileCache {

	private static final String FILE_CACHE_SCHEMA_NAME = "SysMobileFileCache";
    private static final String FILE_CACHE_PATH_COLUMN = "Path";

	/**
	 * Builds the insert SQL with the query builder and runs it directly on the DB engine. The
	 * cache schema's primary column receives the record's primary value, so each record maps to
	 * its own row.
	 */
	public static void add(Entity record, String path) throws Exception {
		EntitySchema schema = getFileEntitySchema();
		String primaryColumn = schema.getPrimaryColumnName();
		String primaryColumnValue = record.getPrimaryValue();
		
		InsertQuery query = new InsertQuery(FILE_CACHE_SCHEMA_NAME)
                .putParameterValue(primaryColumn, primaryColumnValue)
		        .putParameterValue(FILE_CACHE_PATH_COLUMN, path)
                .putParameterValue("ModifiedOn", record.get("ModifiedOn"));
        // REPLACE makes a later add for the same primary value overwrite the earlier path and
        // ModifiedOn instead of failing on the key conflict.
        query.setConflictResolution(QueryConflictResolution.REPLACE);
		
		SQLInsertQueryBuilder builder = new SQLInsertQueryBuilder(query);
		String sql = builder.build();
		DBEngineManager.getInstance().executeChange(sql);
	}

	/**
	 * Returns the cached path exactly as stored, or null when no row matches, including when the
	 * ModifiedOn filter rejects the row.
	 */
	static String tryGetPath(Entity record, boolean setModifyByFilter) throws Exception {
		String primaryColumn = getFileEntitySchema().getPrimaryColumnName();
		String primaryColumnValue = record.getPrimaryValue();
		
		QueryCompareFilter filter = new QueryCompareFilter(primaryColumn, primaryColumnValue);
		SelectQuery query = new SelectQuery(FILE_CACHE_SCHEMA_NAME)
                .addColumn(FILE_CACHE_PATH_COLUMN);
		query.addFilter(filter);

		if(setModifyByFilter){
            QueryColumnExpression queryColumn = new QueryColumnExpression("ModifiedOn");
            QueryParameter modifyByParameter = new QueryParameter(record.get("ModifiedOn"), DataValueType.DATE_TIME);
            QueryParameterExpression queryParam = new QueryParameterExpression(modifyByParameter);
            QueryCompareFilter modifyByfilter = new QueryCompareFilter(queryColumn, queryParam);
            // Keeps the row only if cached ModifiedOn >= record ModifiedOn. A row cached for a
            // record modified at 10:00 still matches it at 10:00, but not after the record is
            // modified again at 10:05. That changed record then reads as uncached and is
            // downloaded again.
            modifyByfilter.setComparisonType(QueryComparisonType.GREATER_OR_EQUAL);
            query.addFilter("ModifyByFilter", modifyByfilter);
        }

		QueryExecutor executor = getExecutor();
		List<Entity> result = executor.executeSelect(query);
		// Only the first matching row is read.
		if (!result.isEmpty()) {
			Entity cacheRecord = result.get(0);
			return cacheRecord.getString(FILE_CACHE_PATH_COLUMN);
		}
		return null;
	}

	/**
	 * Both helpers build a new SystemEntitySchemaManager on each call. Cache queries always use
	 * the local data source, never the remote one.
	 */
	private static QueryExecutor getExecutor() {
		return new QueryExecutor(DataSourceType.LOCAL, new SystemEntitySchemaManager());
	}
	
	private static EntitySchema getFileEntitySchema() {
		return new SystemEntitySchemaManager().get(FILE_CACHE_SCHEMA_NAME);
	}
	
	private EntityFileCache() {}
}
