/*
 * Resolves SQL-type export failures for one logged record. doResolve treats primary and unique key
 * violations as resolved and sends foreign key failures to resolveForeignKeyException. Other SQL
 * types, and any exception thrown while resolving, give UNRESOLVED. For a foreign key, the
 * referenced table name is parsed from the server response, and each modified lookup column
 * pointing at that table is repaired locally: it is repointed to a duplicate's primary record,
 * cleared, or the whole local record is deleted. The local row is loaded lazily into localRecord,
 * and deleteLocalRecord resets it.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.DuplicatesHistory;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.service.ServiceSqlException;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class checks if export exception type is "SQL"
 */
class ExportSqlConflictResolver extends ExportConflictResolver {
	/**
	 * Lazily loaded by getLocalRecord and reset by deleteLocalRecord. It stays null when no local
	 * row exists, so a missing row is queried again on every call.
	 */
	private Entity localRecord = null;
	private final ApplicationMetadata applicationMetadata;
	private final EntitySchemaManager schemaManager;

	/**
	 * Create an instance of <code>ExportSqlConflictResolver</code> class.
	 *
	 * @param logEntity Instance of export log record.
	 * @param exception Export exception.
	 * @param metadata  Application metadata.
	 */
	ExportSqlConflictResolver(Entity logEntity, Exception exception, ApplicationMetadata metadata) {
		super(logEntity, exception);
		applicationMetadata = metadata;
		// Schema manager bound to this metadata, shared by the schema lookups and every local and
		// remote executor below.
		schemaManager = AppEntitySchemaManager.getInstance(applicationMetadata);
	}

	/**
	 * Asks the schema manager again on each call for the model name returned by getModelName.
	 */
	private EntitySchema getEntitySchema() {
		String modelName = getModelName();
		return schemaManager.get(modelName);
	}

	/**
	 * Loads the local copy of the logged record with all columns. A query error is logged and
	 * thrown, so it is not taken for "no local record".
	 */
	private Entity getLocalRecord() throws Exception {
		if (localRecord == null) {
			// All columns are requested so tryResolveLookupColumnConflict can read lookup values
			// from the cached row.
			SelectQuery select = Entity.createSelectQuery(getEntitySchema(), getRecordId());
			select.setAllColumns(true);
			QueryExecutor localExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
			try {
				List<Entity> entities = localExecutor.executeSelect(select);
				// An empty result leaves localRecord null, which callers read as "no local row".
				if (!entities.isEmpty()) {
					localRecord = entities.get(0);
				}
			} catch (Exception e) {
				Logger.getInstance().error(e);
				throw e;
			}
		}
		return localRecord;
	}

	private List<String> getModifiedColumns() {
		// A null column list from the log means every schema column is treated as modified; the
		// schema's names are copied into a new list.
		List<String> columnNames = ExportLog.getColumnNames(logRecord);
		if (columnNames == null) {
			EntitySchema schema = getEntitySchema();
			return new ArrayList<>(schema.getColumnNames());
		} else {
			return columnNames;
		}
	}

	/* FOREIGN KEY EXCEPTION METHODS */

	private ExportResolutionType resolveForeignKeyException(ServiceSqlException exception) throws Exception {
		// An empty record id raises IllegalStateException, which doResolve catches and logs, so
		// the result becomes UNRESOLVED.
		if (StringUtils.isEmpty(getRecordId())) {
			throw new IllegalStateException("SysMobileLog record has empty column \"RecordId\"");
		}
		// If the local row no longer exists there is nothing left to export, so the conflict
		// counts as resolved.
		if (getLocalRecord() == null) {
			return ExportResolutionType.RESOLVED;
		}
		String referencedEntityName = getEntityNameFromForeignKeyException(exception.getResponse().getBodyAsString());
		// Without a parsed table name no lookup column can be matched.
		if (referencedEntityName == null) {
			return ExportResolutionType.UNRESOLVED;
		}
		EntitySchema entitySchema = getEntitySchema();
		List<String> columnNames = getModifiedColumns();
		List<ExportResolutionType> results = new ArrayList<>();
		// Only non-system lookup columns whose reference schema equals the parsed table are tried;
		// other columns add no result.
		for (String columnName : columnNames) {
			EntitySchemaColumn column = entitySchema.getColumn(columnName);
			boolean isLookup = column.getType() == EntitySchemaColumnType.LOOKUP;
			if (isLookup && !EntitySchema.isSystemColumn(columnName)
					&& column.getReferenceSchemaName().equals(referencedEntityName)) {
				ExportResolutionType resolutionType = tryResolveLookupColumnConflict(columnName, column);
				results.add(resolutionType);
			}
		}
		// Priority is RESOLVED, then EXPORT_REQUIRED, then RELATED; NONE results or an empty list
		// end as UNRESOLVED. Example: [NONE, EXPORT_REQUIRED] gives EXPORT_REQUIRED.
		if (results.contains(ExportResolutionType.RESOLVED)) {
			return ExportResolutionType.RESOLVED;
		} else if (results.contains(ExportResolutionType.EXPORT_REQUIRED)) {
			return ExportResolutionType.EXPORT_REQUIRED;
		} else if (results.contains(ExportResolutionType.RELATED)) {
			return ExportResolutionType.RELATED;
		} else {
			return ExportResolutionType.UNRESOLVED;
		}
	}

	private String getEntityNameFromForeignKeyException(String message) {
		// DOTALL lets the pattern span line breaks in the body, and the greedy leading part makes
		// the last "dbo." name win. Example: a body containing table "dbo.Contact" yields
		// "Contact".
		Pattern constraintTablePattern = Pattern.compile(".*dbo\\.([a-zA-Z0-9_]+).*", Pattern.DOTALL);
		Matcher matcher = constraintTablePattern.matcher(message);
		if (matcher.matches()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	private boolean isModuleRecord() throws InvalidMetadataException {
		// A record belongs to a module when the manifest has a module config for its model name.
		return applicationMetadata.getManifest().getModuleConfig(getModelName()) != null;
	}

	private ExportResolutionType tryResolveLookupColumnConflict(String columnName, EntitySchemaColumn column)
			throws Exception {
		Entity localRecord = getLocalRecord();
		Entity lookupEntity = localRecord != null ? localRecord.getEntity(columnName) : null;
		if (lookupEntity != null) {
			ExportErrorLog exportErrorLog = new ExportErrorLog();
			// A lookup record that is itself in the export error log makes this record RELATED to
			// that failure.
			if (exportErrorLog.containsEntityRecord(lookupEntity.getPrimaryValue())) {
				return ExportResolutionType.RELATED;
			}
			DuplicatesHistory duplicatesHistory = new DuplicatesHistory(schemaManager);
			// If the lookup record has a known primary record in the duplicates history, the
			// column is repointed to it locally and a retry is requested.
			String primaryRecordId = duplicatesHistory.findPrimaryRecord(lookupEntity);
			if (primaryRecordId != null) {
				updateRecordColumnValue(columnName, new Entity(lookupEntity.getEntitySchema(), primaryRecordId));
				return ExportResolutionType.EXPORT_REQUIRED;
			}
		}
		// The null check comes first so getPrimaryValue is never called on a missing lookup. A
		// lookup that is missing locally, or absent on the server, is handled here; a lookup that
		// exists remotely returns NONE, because this column is not the cause.
		if (lookupEntity == null ||
				!hasRemoteRecord(column.getReferenceSchemaName(), lookupEntity.getPrimaryValue())) {
			// Optional columns and module records keep the record with the column cleared. A
			// required column on a non-module record cannot be emptied, so the local record is
			// deleted instead.
			if (!column.getRequired() || isModuleRecord()) {
				clearNonexistentLookupRecord(lookupEntity, columnName);
				return ExportResolutionType.EXPORT_REQUIRED;
			} else {
				deleteLocalRecord();
				return ExportResolutionType.RESOLVED;
			}
		} else {
			return ExportResolutionType.NONE;
		}
	}

	/**
	 * Selects only the primary column by id from the remote source; any returned row counts as
	 * existing.
	 */
	private boolean hasRemoteRecord(String entityName, String recordId) throws Exception {
		EntitySchema entitySchema = schemaManager.get(entityName);
		SelectQuery select = Entity.createSelectQuery(entitySchema, recordId);
		select.addColumn(entitySchema.getPrimaryColumnName());
		QueryExecutor remoteExecutor = new QueryExecutor(DataSourceType.REMOTE, schemaManager);
		List<Entity> entities = remoteExecutor.executeSelect(select);
		return entities.size() > 0;
	}

	private void updateRecordColumnValue(String columnName, Object value) throws Exception {
		EntitySchema entitySchema = getEntitySchema();
		// Builds an entity holding only the record id and the one column, so the local update
		// changes just that column.
		Entity record = new Entity(entitySchema, getRecordId());
		record.set(columnName, value);
		UpdateQuery update = record.createUpdateQuery();
		QueryExecutor localExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
		localExecutor.executeUpdate(update);
	}

	private void clearNonexistentLookupRecord(Entity lookupEntity, String columnName) throws Exception {
		// The column is cleared first. The lookup row is then deleted locally only when the export
		// log has no pending entry for it.
		updateRecordColumnValue(columnName, null);
		if (lookupEntity != null) {
			ExportLog exportLog = new ExportLog();
			if (!exportLog.hasRecord(lookupEntity.getPrimaryValue())) {
				DeleteQuery delete = lookupEntity.createDeleteQuery();
				QueryExecutor localExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
				localExecutor.executeDelete(delete);
			}
		}
	}

	private void deleteLocalRecord() throws Exception {
		Entity localRecord = getLocalRecord();
		if (localRecord != null) {
			DeleteQuery delete = localRecord.createDeleteQuery();
			QueryExecutor localExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
			localExecutor.executeDelete(delete);
			// Resets the cache so a later getLocalRecord queries again instead of returning the
			// deleted row.
			this.localRecord = null;
		}
	}

	/* MAIN METHODS */

	@Override
	protected ExportResolutionType doResolve() {
		if (!(exception instanceof ServiceSqlException)) {
			// Non-SQL exceptions return NONE, as the other resolvers in the chain do for exception
			// types they do not handle.
			return ExportResolutionType.NONE;
		}
		ServiceSqlException sqlException = (ServiceSqlException) exception;
		try {
			// The switch has no default, so SQL types other than these three fall through to
			// UNRESOLVED.
			switch (sqlException.getType()) {
				case FOREIGN_KEY:
					return resolveForeignKeyException(sqlException);
				case PRIMARY_KEY:
				case UNIQUE_KEY:
					return ExportResolutionType.RESOLVED;
			}
		} catch (Exception e) {
			Logger.getInstance().error(e);
		}
		return ExportResolutionType.UNRESOLVED;
	}
}
