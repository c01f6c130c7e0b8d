/*
 * Pulls remote data one entity at a time, each through its own EntityImportSyncAdapter. If a last
 * sync date exists, a single batch of count queries first drops the entities with no matching
 * remote rows. Entries that have a position run one after another on the sync thread. The first
 * entry without a position, when the manifest allows more than one concurrent import, switches all
 * remaining entries to the thread pool under a semaphore. The list progresses is shared by every
 * worker and is reported as a snapshot. The set runningAdapters is guarded by this object's lock
 * so that stopSync can stop the child adapters that are running.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.core.ApplicationContext;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.JSONResultSet;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.data.query.QueryAggregationType;
import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFunctionExpression;
import com.obrinex.core.data.query.QueryFunctionType;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements "Pull Changes" synchronization logic.
 */
public class ImportSyncAdapter extends SyncAdapter<ImportSyncHandler>{

	/**
	 * This name is used both as the alias of the count column and as the key read back from the
	 * first result row.
	 */
	private static final String COUNT_ALIAS = "Count";

	private ApplicationMetadata applicationMetadata;

	private List<ImportOptions> entitiesImportOptions;

	/**
	 * Holds the child adapters that are running now; it is only read or changed while holding this
	 * object's lock.
	 */
	private Set<SyncAdapter> runningAdapters = new HashSet<>();

	/**
	 * Created at the start of each sync and set back to null when it ends, so it holds data only
	 * during a sync.
	 */
	private List<ProgressInfo> progresses;

	/**
	 * Creates new instance of {@code ImportSyncAdapter}
	 *
	 * @param applicationMetadata application metadata
	 * @param entitiesImportOptions entities import options
	 */
	public ImportSyncAdapter(ApplicationMetadata applicationMetadata, List<ImportOptions> entitiesImportOptions) {
		this.applicationMetadata = applicationMetadata;
		this.entitiesImportOptions = entitiesImportOptions;
	}

	@Override
	protected synchronized void stopSync() {

		for(SyncAdapter adapter: runningAdapters){
			adapter.stop();
		}

	}

	private void runSyncAdapter(SyncAdapter adapter) throws SynchronizationException {
		// Registration and the stop check share one lock with stopSync, so an adapter is either
		// stopped by stopSync or never started; after a stop this returns without running it.
		synchronized (this){
			if (isStopped()){
				return;
			}
			runningAdapters.add(adapter);
		}

		try {
			adapter.synchronize();
		} catch (Throwable t) {
			// The adapter is removed from the set whether it finishes or throws, so stopSync never
			// reaches adapters that have already ended.
			synchronized (this){
				runningAdapters.remove(adapter);
			}
			throw t;
		}

		synchronized (this){
			runningAdapters.remove(adapter);
		}
	}

	private int getAsyncImportEntitiesCount() throws InvalidMetadataException {
		return applicationMetadata
				.getManifest()
				.getSyncOptions()
				.getAsyncImportEntitiesCount();
	}

	/**
	 * Builds a query that counts an entity's primary column under the given filter; the result
	 * comes back as one row holding the Count value.
	 */
	private SelectQuery getCountQuery(EntitySchema schema, QueryFilter filter){
		QueryColumn column = new QueryColumn(schema.getPrimaryColumnName(), COUNT_ALIAS);
		QueryFunctionExpression expression = new QueryFunctionExpression();
		expression.setFunctionType(QueryFunctionType.AGGREGATION);
		expression.setAggregationType(QueryAggregationType.COUNT);
		expression.setFunctionArgument(schema.getPrimaryColumnName());
		column.setExpression(expression);
		SelectQuery query = new SelectQuery(schema.getName())
				.setFilters(filter);
		query.addColumn(column);
		return query;
	}

	private List<ImportOptions> getModifiedDataEntitiesImportOptions() throws Exception{
		List<ImportOptions> result = new ArrayList<>();
		List<EntityQuery> queries = new ArrayList<>();
		EntitySchemaManager manager = AppEntitySchemaManager.getInstance(applicationMetadata);
		EntitySchema schema;
		for (ImportOptions importOptions : entitiesImportOptions) {
			schema = manager.get(importOptions.getEntityName());
			queries.add(getCountQuery(schema, importOptions.getFilters()));
		}

		BatchQuery batchQuery = new BatchQuery(queries);

		QueryExecutor queryExecutor = new QueryExecutor(DataSourceType.REMOTE, manager);
		List<JSONResultSet> resultSetList = queryExecutor.executeBatchSelect(batchQuery, JSONResultSet.class);
		// Result i is matched to options i, which relies on the batch results coming back in the
		// same order as the queries. For example, counts [0, 12, 3] keep only the second and third
		// entries.
		for (int i = 0; i < resultSetList.size(); i++) {
			if(resultSetList.get(i).getValue().getJSONArray("rows").getJSONObject(0).getLong(COUNT_ALIAS) > 0){
				result.add(entitiesImportOptions.get(i));
			}
		}

		return result;
	}

	private void importSynchronouslyNextEntity(List<ImportOptions> entitiesImportOptions, int index)
			throws InvalidMetadataException, InterruptedException, SynchronizationException {
		if (isStopped()){
			return;
		}

		if ( index >= entitiesImportOptions.size() ) {
			// import finished
			handleFinish();
			return;
		}

		ImportOptions importOptions = entitiesImportOptions.get(index);
		// A null position combined with an async count above 1 hands this entry and every entry
		// after it to the concurrent path, including any later entries that do have a position.
		if( importOptions.getPosition() == null && getAsyncImportEntitiesCount() > 1 ){
			importAsynchronously(entitiesImportOptions, index);
			return;
		}
		doImportSynchronously(importOptions);
		// Recurses once per synchronous entity; when the index passes the end, handleFinish
		// reports completion.
		importSynchronouslyNextEntity(entitiesImportOptions, index + 1);
	}

	private void doImportSynchronously(ImportOptions importOptions) throws SynchronizationException {
		EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(applicationMetadata);
		EntityImportSyncAdapter adapter = new EntityImportSyncAdapter(schemaManager, importOptions);

		String entityName = importOptions.getEntityName();
		final ProgressInfo progressInfo = new ProgressInfo(entityName);
		// The entry is added before the run so that progress reports include it;
		// onEntityImportFinished removes it again.
		progresses.add(progressInfo);

		EntityImportSyncHandler entityImportHandler = new EntityImportSyncHandler(){
			@Override
			public void onProgress(ProgressInfo progress) {
				progressInfo.setProgress(progress.getProgress());
				ImportSyncAdapter.this.handleProgress();
			}
		};
		adapter.setHandler(entityImportHandler);

		runSyncAdapter(adapter);

		// After a stop, the finished callback is skipped, because runSyncAdapter may have returned
		// without running the adapter.
		if (!isStopped()) {
			onEntityImportFinished(entityName, entityImportHandler.getResult(), progressInfo);
		}

	}

	private void importAsynchronously(List<ImportOptions> entitiesImportOptions, int index)
			throws InvalidMetadataException, InterruptedException, SynchronizationException {

		int entitiesImportOptionsCount = entitiesImportOptions.size();
		int remainingEntitiesCount = entitiesImportOptionsCount - index;
		if (remainingEntitiesCount > 0){
			CountDownLatch countDownLatch = new CountDownLatch(remainingEntitiesCount);

			int asyncCount = getAsyncImportEntitiesCount();
			// The permits are the smaller of the concurrency limit and the remaining entries: 7
			// remaining with a limit of 3 give 3 permits and a latch of 7.
			int itemsToWaitCount = (asyncCount <= remainingEntitiesCount)
					? asyncCount
					: remainingEntitiesCount;

			Semaphore semaphore = new Semaphore(itemsToWaitCount);
			ImportOptions itemImportOptions;

			AtomicReference<SynchronizationException> exceptionContainer = new AtomicReference<>();
			for (; index < entitiesImportOptionsCount; index++) {
				itemImportOptions = entitiesImportOptions.get(index);
				try {
					importItemAsynchronously(itemImportOptions, semaphore, exceptionContainer, progresses, countDownLatch);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				}

			}

			// Each item counts down exactly once, whether it ran, failed or was skipped, so this
			// wait ends after all remaining items.
			countDownLatch.await();

			if (exceptionContainer.get() != null){
				throw exceptionContainer.get();
			}
		}

		// This is reached with no error, and also when no entries remain, so completion is
		// reported in both cases.
		handleFinish();
	}

	private void importItemAsynchronously(ImportOptions importOptions,
										  Semaphore semaphore,
										  final AtomicReference<SynchronizationException> exceptionContainer,
										  List<ProgressInfo> progresses,
										  final CountDownLatch countDownLatch) throws InterruptedException {
		// Blocks the submitting thread until a permit is free, which caps the number of imports
		// running at the same time.
		semaphore.acquire();
		// Once any item has failed or the sync has been stopped, the items that follow are not
		// started, but they still release their permit and count down so the latch can finish.
		if (exceptionContainer.get() != null || isStopped()){
			completeImportAsyncIteration(semaphore, countDownLatch);
			return;
		}

		ApplicationContext.getThreadPool().execute(() -> {
			String entityName = importOptions.getEntityName();

			final ProgressInfo progressInfo = new ProgressInfo(entityName);
			progresses.add(progressInfo);

			EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(applicationMetadata);
			EntityImportSyncAdapter adapter = new EntityImportSyncAdapter(schemaManager, importOptions);

			EntityImportSyncHandler entityImportHandler = new EntityImportSyncHandler() {
				@Override
				public void onProgress(ProgressInfo progress) {
					progressInfo.setProgress(progress.getProgress());
					ImportSyncAdapter.this.handleProgress();
				}
			};
			adapter.setHandler(entityImportHandler);

			try {
				runSyncAdapter(adapter);
				if (!isStopped()) {
					onEntityImportFinished(entityName, entityImportHandler.getResult(), progressInfo);
				}
			} catch (SynchronizationException e) {
				// Runtime failures are wrapped so that the sync thread always rethrows a
				// SynchronizationException; when several items fail, the last one stored wins.
				exceptionContainer.set(e);
			} catch (RuntimeException e) {
				exceptionContainer.set(new SynchronizationException(e));
			} finally {
				// Runs in every case, which returns the permit for the next item and counts the
				// latch down.
				completeImportAsyncIteration(semaphore, countDownLatch);
			}
		});
	}

	private void completeImportAsyncIteration(Semaphore semaphore, CountDownLatch countDownLatch){
		semaphore.release();
		countDownLatch.countDown();
	}

	private void onEntityImportFinished(String entityName, ImportSyncResult result, ProgressInfo progressInfo){

		if (shouldHandle()){
			// A null result is reported as an empty id list. The entity's progress entry is
			// removed only when the handler is called, so later reports leave out entities that
			// are done.
			List<String> itemIds = (result != null) ? result.getValue() : new ArrayList<String>();
			handler.onEntityImported(entityName, itemIds);
			progresses.remove(progressInfo);
		}
	}

	final void handleProgress(){
		if (shouldHandle()){
			// A copy is passed so that the handler gets a fixed snapshot while workers keep
			// changing the shared list.
			handler.onProgress(new ArrayList<>(progresses));
		}
	}

	private void handleFinish(){
		if (shouldHandle()){
			handler.setResult(new ImportSyncResult());
		}
	}

	private Boolean isAppSynchronized(){
		return ApplicationSettingsEntity.getLastSyncDate() != null;
	}

	@Override
	protected void startSync() throws SynchronizationException {

		try {
			// With no last sync date (a first sync), every configured entity is imported without
			// running the count queries.
			List<ImportOptions> entitiesImportOptions = isAppSynchronized()
					? getModifiedDataEntitiesImportOptions()
					: this.entitiesImportOptions;

			//using 'CopyOnWriteArrayList' because of multi-thread use
			progresses = new CopyOnWriteArrayList<>();

			importSynchronouslyNextEntity(entitiesImportOptions, 0);
		} catch(SynchronizationException e){
			throw e;
		}catch (Exception e){
			throw new SynchronizationException(e);
		} finally {
			// Clears the progress list after success or failure, so callbacks that arrive late
			// must not rely on it.
			progresses = null;
		}

	}

}
