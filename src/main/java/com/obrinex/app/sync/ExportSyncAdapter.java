/*
 * Pushes locally logged changes to the remote source in a fixed order. export() clears the error
 * log, then sends creates, updates and deletes in that order, and finally empties local tables of
 * autoclear models that have no logged errors. Each log entry is replayed as an insert, update or
 * delete query. On failure, a resolver chain classifies the exception, and its result decides
 * whether the error is logged, the entry is retried or kept, or the exception is rethrown. Entries
 * that get through are removed from the export log, and created or updated models flagged for
 * autoclear are collected in autoClearEntities. Any exception that escapes is wrapped in a
 * SynchronizationException.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.metadata.ModelConfig;
import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.DeleteQuery;
import com.obrinex.core.data.query.InsertQuery;
import com.obrinex.core.data.query.UpdateQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.fs.FileLoader;
import com.obrinex.core.fs.FileUploadData;
import com.obrinex.core.util.ExceptionUtils;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter for synchronizing records from local database with remote database.
 */
public class ExportSyncAdapter extends SyncAdapter<ExportSyncHandler> {
	/**
	 * Filled by create and update exports and read by clearLocalDataIfNeeded at the end of
	 * export().
	 */
	private Set<String> autoClearEntities = new HashSet<>();
	/**
	 * Remote executor used for every replayed insert, update and delete.
	 */
	private final QueryExecutor executor = new QueryExecutor(DataSourceType.REMOTE);
	private final ExportLog exportLog = new ExportLog();
	/**
	 * Attempts start at 1, and a retry is made while the attempt is at most 5. Attempt 6 logs the
	 * error instead, so one record gets up to six tries.
	 */
	private static final short EXPORT_RETRIES_COUNT = 5;
	private ApplicationMetadata applicationMetadata;

	public ExportSyncAdapter(ApplicationMetadata applicationMetadata) {
		// Null metadata is rejected at once because schema lookups and model configs all read from
		// it.
		if (applicationMetadata == null) {
			throw new IllegalStateException("Application metadata is not specified for export");
		}
		this.applicationMetadata = applicationMetadata;
	}

	@Override
	protected void startSync() throws SynchronizationException {
		export();
	}

	private ModelConfig getModelConfig(String modelName) throws InvalidMetadataException {
		return applicationMetadata.getManifest().getModels().get(modelName);
	}

	private void removeLog(Entity logEntity) throws DataQueryException {
		exportLog.remove(logEntity.getPrimaryValue());
	}

	private void onProgress(List<ProgressInfo> info) {
		if (shouldHandle()) {
			handler.onProgress(info);
		}
	}

	private void exportCreatedRecords() throws Exception {
		List<Entity> records = exportLog.getByAction(ExportLogOperation.CREATE);
		ProgressInfo progressInfo = new ProgressInfo(ExportLogOperation.CREATE.getValue(), records.size());
		List<ProgressInfo> info = new ArrayList<>();
		info.add(progressInfo);
		// Progress is set with a post-increment, so the first record reports 0 and the last
		// reports size-1. Example: three records report 0, 1, 2.
		int i = 0;
		for (Entity record : records) {
			exportCreatedRecord(record, 1);
			progressInfo.setProgress(i++);
			onProgress(info);
		}
	}

	private void exportUpdatedRecords() throws Exception {
		List<Entity> records = exportLog.getByAction(ExportLogOperation.UPDATE);
		ProgressInfo progressInfo = new ProgressInfo(ExportLogOperation.UPDATE.getValue(), records.size());
		List<ProgressInfo> info = new ArrayList<>();
		info.add(progressInfo);
		int i = 0;
		for (Entity record : records) {
			exportUpdatedRecord(record, 1);
			progressInfo.setProgress(i++);
			onProgress(info);
		}
	}

	private void exportDeletedRecords() throws Exception {
		List<Entity> records = exportLog.getByAction(ExportLogOperation.DELETE);
		ProgressInfo progressInfo = new ProgressInfo(ExportLogOperation.DELETE.getValue(), records.size());
		List<ProgressInfo> info = new ArrayList<>();
		info.add(progressInfo);
		int i = 0;
		for (Entity record : records) {
			exportDeletedRecord(record);
			progressInfo.setProgress(i++);
			onProgress(info);
		}
	}

	private void addEntityInAutoClearEntitiesIfNeeded(Entity logEntity) throws InvalidMetadataException {
		String modelName = logEntity.getString("ModelName");
		// Each model name is checked once; unknown models, and models without the autoclear flag,
		// are not added.
		if (!autoClearEntities.contains(modelName)) {
			ModelConfig model = getModelConfig(modelName);
			if (model != null && model.getAutoclear()) {
				autoClearEntities.add(logEntity.getString("ModelName"));
			}
		}
	}

	private void clearLocalDataIfNeeded() throws DataQueryException {
		QueryExecutor executor = new QueryExecutor(DataSourceType.LOCAL);
		ExportErrorLog exportErrorLog = new ExportErrorLog();
		for (String entity : autoClearEntities) {
			// Models with any entry in the error log keep their local rows; the others get a local
			// DeleteQuery for the whole model.
			if (!exportErrorLog.containsEntityName(entity)) {
				executor.executeDelete(new DeleteQuery(entity));
			}
		}
	}

	private String getBinaryColumnName(Entity logEntity, boolean allColumns) {
		EntitySchemaManager schemaManager = getEntitySchemaManager();
		EntitySchema entitySchema = schemaManager.get(logEntity.getString("ModelName"));
		// Creates scan every schema column, while updates scan only the logged changed columns.
		// The first BINARY or IMAGE column wins, and a null column list gives null.
		List<String> columns = allColumns
				? new ArrayList<>(entitySchema.getColumnNames())
				: ExportLog.getColumnNames(logEntity);
		if (columns == null) {
			return null;
		}
		for (String column : columns) {
			EntitySchemaColumnType columnType = entitySchema.getColumnType(column);
			if (columnType == EntitySchemaColumnType.BINARY || columnType == EntitySchemaColumnType.IMAGE) {
				return column;
			}
		}
		return null;
	}

	private void exportFileIfNeeded(Entity logEntity, boolean allColumns) throws Exception {
		String binaryColumnName = getBinaryColumnName(logEntity, allColumns);
		if (binaryColumnName == null) {
			return;
		}
		Entity localRecord = ExportLog.loadRecord(getEntitySchemaManager(), logEntity, true);
		if (localRecord == null) {
			return;
		}
		String filePath = localRecord.getString(binaryColumnName);
		if (StringUtils.isEmpty(filePath)) {
			return;
		}
		// The stored path is URL-decoded with the platform default charset and made absolute
		// before the upload is built.
		filePath = FSUtils.getAbsolutePath(
				URLDecoder.decode(filePath, Charset.defaultCharset().name()));
		FileUploadData fileUploadData = new FileUploadData.Builder(localRecord, binaryColumnName, filePath)
				.build();

		FileLoader loader = new FileLoader();
		loader.upload(fileUploadData);
	}

	private boolean resolveCommonType(ExportResolutionType resolution, Exception e, Entity sourceLogRecord)
			throws Exception {
		// UNRESOLVED logs the error and returns true, so the caller returns before removeLog and
		// the entry stays. NONE rethrows the exception, which aborts the whole export. Every other
		// result returns false.
		switch (resolution) {
			case UNRESOLVED:
				logException(e, sourceLogRecord);
				return true;
			case NONE:
				throw e;
		}
		return false;
	}

	private void exportCreatedRecord(Entity sourceLogRecord, int attempt) throws Exception {
		InsertQuery insert = ExportLog.getInsertQuery(getEntitySchemaManager(), sourceLogRecord);
		// A null insert query skips straight to the autoclear check and log removal.
		if (insert != null) {
			try {
				executor.executeInsert(insert);
			} catch (Exception e) {
				// A new chain is built for each failure so every resolver sees this exception and
				// log record.
				ExportConflictResolver resolver = getResolverChain(sourceLogRecord, e);
				ExportResolutionType resolution = resolver.resolve();

				if (resolveCommonType(resolution, e, sourceLogRecord)) {
					return;
				}
				// EXPORT_REQUIRED retries recursively up to the limit, and RELATED returns with
				// the log entry kept. RESOLVED falls through to the file upload and log removal.
				switch (resolution) {
					case EXPORT_REQUIRED:
						if (attempt > EXPORT_RETRIES_COUNT) {
							logException(e, sourceLogRecord);
							return;
						} else {
							exportCreatedRecord(sourceLogRecord, attempt + 1);
							return;
						}
					case RELATED:
						return;
				}
			}
			try {
				// Passing true scans all schema columns, because a newly created record may hold a
				// file in any binary column.
				exportFileIfNeeded(sourceLogRecord, true);
			} catch (Exception e) {
				// File failures use their own chain. Any result other than UNRESOLVED or NONE
				// still goes on to log removal.
				ExportConflictResolver resolver = getFileResolverChain(sourceLogRecord, e);
				ExportResolutionType resolution = resolver.resolve();

				if (resolveCommonType(resolution, e, sourceLogRecord)) {
					return;
				}
			}
		}
		addEntityInAutoClearEntitiesIfNeeded(sourceLogRecord);
		removeLog(sourceLogRecord);
	}

	private void exportUpdatedRecord(Entity sourceLogRecord, int attempt) throws Exception {
		UpdateQuery update = ExportLog.getUpdateQuery(getEntitySchemaManager(), sourceLogRecord);
		if (update != null) {
			try {
				executor.executeUpdate(update);
			} catch (Exception e) {
				ExportConflictResolver resolver = getResolverChain(sourceLogRecord, e);
				ExportResolutionType resolution = resolver.resolve();

				if (resolveCommonType(resolution, e, sourceLogRecord)) {
					return;
				}
				// Only EXPORT_REQUIRED is retried. RELATED keeps the log entry, as for creates. Any
				// other non-stopping result continues to the file upload and log removal.
				if (resolution == ExportResolutionType.RELATED) {
					return;
				}
				if (resolution == ExportResolutionType.EXPORT_REQUIRED) {
					if (attempt > EXPORT_RETRIES_COUNT) {
						logException(e, sourceLogRecord);
						return;
					} else {
						exportUpdatedRecord(sourceLogRecord, attempt + 1);
						return;
					}
				}
			}
			try {
				// Passing false limits the file check to the columns logged as changed.
				exportFileIfNeeded(sourceLogRecord, false);
			} catch (Exception e) {
				ExportConflictResolver resolver = getFileResolverChain(sourceLogRecord, e);
				ExportResolutionType resolution = resolver.resolve();

				if (resolveCommonType(resolution, e, sourceLogRecord)) {
					return;
				}
			}
		}
		addEntityInAutoClearEntitiesIfNeeded(sourceLogRecord);
		removeLog(sourceLogRecord);
	}

	private void exportDeletedRecord(Entity sourceLogRecord) throws Exception {
		// Deletes are never retried and never mark models for autoclear. Any result that does not
		// stop here removes the log entry.
		DeleteQuery delete = ExportLog.getDeleteQuery(getEntitySchemaManager(), sourceLogRecord);
		if (delete != null) {
			try {
				executor.executeDelete(delete);
			} catch (Exception e) {
				ExportConflictResolver resolver = getResolverChain(sourceLogRecord, e);
				ExportResolutionType resolution = resolver.resolve();

				if (resolveCommonType(resolution, e, sourceLogRecord)) {
					return;
				}
			}
		}
		removeLog(sourceLogRecord);
	}

	private ExportConflictResolver getFileResolverChain(Entity sourceLogRecord, Exception e) {
		// The upload conflict resolver runs first, with the request exception resolver as its
		// successor.
		ExportConflictResolver fileResolver = new ExportFileUploadConflictResolver(sourceLogRecord, e,
				getEntitySchemaManager());
		ExportConflictResolver defaultResolver = new ExportRequestExceptionResolver(sourceLogRecord, e,
				getEntitySchemaManager());
		fileResolver.setSuccessor(defaultResolver);
		return fileResolver;
	}

	private ExportConflictResolver getResolverChain(Entity sourceLogRecord, Exception e) {
		// The chain works on the unwrapped cause, but callers still log or rethrow the original
		// exception.
		e = ExceptionUtils.getCausedException(e);
		EntitySchemaManager schemaManager = getEntitySchemaManager();
		// Chain order is SQL, item not found, security, required column, then the request
		// exception resolver as the last step.
		ExportConflictResolver sqlResolver = new ExportSqlConflictResolver(sourceLogRecord, e, applicationMetadata);
		ExportConflictResolver itemNotFoundResolver = new ExportItemNotFoundConflictResolver(sourceLogRecord, e,
				schemaManager);
		sqlResolver.setSuccessor(itemNotFoundResolver);
		ExportConflictResolver securityResolver = new ExportSecurityConflictResolver(sourceLogRecord, e);
		itemNotFoundResolver.setSuccessor(securityResolver);
		ExportConflictResolver requiredColumnResolver = new ExportRequiredColumnConflictResolver(sourceLogRecord, e);
		securityResolver.setSuccessor(requiredColumnResolver);
		ExportConflictResolver defaultResolver = new ExportRequestExceptionResolver(sourceLogRecord, e, schemaManager);
		requiredColumnResolver.setSuccessor(defaultResolver);
		return sqlResolver;
	}

	private void logException(Exception exception, Entity logEntity) throws DataQueryException {
		ExportErrorLog exportErrorLog = new ExportErrorLog();
		// The error is stored against the log entry's primary value.
		exportErrorLog.add(exception, logEntity.getPrimaryValue());
	}

	private void clearExportErrorLog() throws DataQueryException {
		ExportErrorLog exportErrorLog = new ExportErrorLog();
		exportErrorLog.clearAll();
	}

	private EntitySchemaManager getEntitySchemaManager() {
		return AppEntitySchemaManager.getInstance(applicationMetadata);
	}

	private void export() throws SynchronizationException {
		try {
			// Clearing first means only this run's errors affect the RELATED checks and the
			// autoclear skip.
			clearExportErrorLog();
			exportCreatedRecords();
			exportUpdatedRecords();
			exportDeletedRecords();
			clearLocalDataIfNeeded();
		} catch (Exception e) {
			throw new SynchronizationException(e);
		}
	}
}
