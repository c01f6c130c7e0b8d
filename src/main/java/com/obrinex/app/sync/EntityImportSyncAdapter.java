/*
 * Imports one entity's rows from the remote data source into local SQLite storage page by page,
 * then reports the imported values to the handler. startSync sets the sync start date and filters,
 * then takes one of two paging paths. Offset batches run their page queries asynchronously and
 * wait for all of them together. Skip-token pages load one at a time, keyed on the last primary
 * value. Both paths pass each page to onPageImported, which drops rows found in the export log,
 * inserts the rest and can import their files. Both end in finishImport once a short page arrives.
 */
package com.obrinex.app.sync;

import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.EntityResultSet;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.SelectQueryHandler;
import com.obrinex.core.data.query.QueryColumn;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryOrderDirection;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.service.MobileDataService;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class EntityImportSyncAdapter extends SyncAdapter<EntityImportSyncHandler> {

    /**
     * Page size, filters, columns, paging mode and save settings drive every query and insert; the
     * constructor already reads the entity name from it.
     */
    private ImportOptions importOptions;
    private EntitySchema entitySchema;
    private QueryExecutor dataServiceExecutor;
    /**
     * Caller filters merged into one group by initializeFilters; null until startSync, and every
     * page query, skip-token ones included, builds on it.
     */
    private QueryFilterGroup filters = null;
    private EntitySchemaManager entitySchemaManager;
    /**
     * Primary value of the last row of the previous skip-token page; null before the first page
     * and after the last, which is what syncBySkipToken checks to stop.
     */
    private String nextSkipTokenId;
    /**
     * Server clock minus local clock in milliseconds, shared by all instances and filled once per
     * process by getServerTimeDifference.
     */
    private static Long serverDateTimeDifference;
    /**
     * Start time on the server's clock, saved as the entity's last sync date when the import
     * finishes; stays null when last sync dates are not updated.
     */
    private Date startSyncDate = null;

    public EntityImportSyncAdapter(EntitySchemaManager entitySchemaManager, ImportOptions importOptions) {
        this.entitySchemaManager = entitySchemaManager;
        // Page queries always go to the remote source, resolved against the same schema manager
        // that local storage is given.
        this.dataServiceExecutor = new QueryExecutor(DataSourceType.REMOTE, entitySchemaManager);
        this.importOptions = importOptions;
        this.entitySchema = entitySchemaManager.get(importOptions.getEntityName());
    }

    private void initialize() throws SynchronizationException {
        if (shouldUpdateLastSyncDate()) {
            // Taken before any page is fetched, so the saved last sync date is the import's start
            // on the server's clock, not its end.
            startSyncDate = new Date(System.currentTimeMillis() + getServerTimeDifference());
        }
        initializeFilters();
    }

    private void initializeFilters() {
        filters = QueryFilterGroup.combineToGroup(importOptions.getFilters());
    }

    @Override
    protected void startSync() throws SynchronizationException {
        if (importOptions == null) {
            importOptions = new ImportOptions.Builder().build();
        }
        try {
            initialize();
            AtomicInteger syncItemsCount = new AtomicInteger(0);
            // Synchronized because offset-mode callbacks for several pages may add imported values
            // at the same time.
            List<String> syncIds = Collections.synchronizedList(new ArrayList<String>());
            if (!importOptions.isUseSkipToken()) {
                // Offset mode starts with a single page at offset 0; later batches use the
                // configured pages count.
                syncBatch(1, 0, syncIds, syncItemsCount);
            } else {
                // Cleared so the first skip-token page is queried with the caller filters only.
                nextSkipTokenId = null;
                syncBySkipToken(syncIds, syncItemsCount);
            }
        } catch (SynchronizationException ex) {
            throw ex;
        } catch (Exception e) {
            throw new SynchronizationException(e);
        }
    }

    /**
     * A null list means the page was skipped because the sync was stopped. A short server page,
     * counted before the export-log filter, means there are no more rows. A page size of -1
     * always ends after the first page.
     */
    private boolean isSyncFinished(List<Entity> pageItems) {
        final int pageSize = importOptions.getPageSize();
        return pageItems == null || pageItems.size() < pageSize || pageSize == -1;
    }

    private List<Entity> excludeExportingRecords(List<Entity> items) {
        // Returns early so an empty page never queries the export log.
        if (items.isEmpty()) {
            return items;
        }
        ExportLog exportLog = new ExportLog();
        boolean isExportLogEmpty;
        try {
            isExportLogEmpty = exportLog.isEmpty();
        } catch (DataQueryException e) {
            // If the log cannot be read, the page is imported unfiltered rather than failing the
            // sync.
            Logger.getInstance().error(e);
            return items;
        }
        if (isExportLogEmpty) {
            return items;
        }
        List<Entity> notExportEntities = new ArrayList<>();
        for (Entity entity : items) {
            try {
                // A row is kept only when the export log holds no entry for its primary value.
                boolean hasExportItemsWithId = !exportLog.getByRecordId(entity.getPrimaryValue()).isEmpty();
                if (!hasExportItemsWithId) {
                    notExportEntities.add(entity);
                }
            } catch (DataQueryException e) {
                Logger.getInstance().error(e);
                // A failed lookup for one row keeps that row.
                notExportEntities.add(entity);
            }
        }
        return notExportEntities;
    }

    private void onProgress(AtomicInteger syncCounter) {
        if (shouldHandle()) {
            // Uses the schema caption, or the entity name when the caption is empty.
            String title = StringUtils.isEmpty(entitySchema.getCaption()) ?
                    importOptions.getEntityName() : entitySchema.getCaption();
            ProgressInfo info = new ProgressInfo(title);
            // Progress is the running count of rows inserted so far, after export-log filtering,
            // not the count fetched.
            info.setProgress(syncCounter.get());
            handler.onProgress(info);
        }
    }

    /**
     * Loads pagesCount pages in parallel, starting at page currentIteration, waits for all of
     * them, then recurses into the next batch or finishes. Example with page size 100: the first
     * call loads offset 0. If that page is full and pages count is 3, the next call has
     * currentIteration 1 and loads offsets 100, 200 and 300, and the call after that starts at
     * page 4.
     */
    private void syncBatch(int pagesCount, int currentIteration, List<String> syncIds,
                           final AtomicInteger syncItemsCount) throws SynchronizationException, InterruptedException {
        if (isStopped()) {
            return;
        }
        final int topCount = importOptions.getPageSize();
        final int offset = currentIteration * topCount;
        // Released once per page in both callbacks, so the await below returns only after every
        // page of the batch has answered.
        final CountDownLatch batchFinisher = new CountDownLatch(pagesCount);
        // Any short page or failed query cancels further batches, though the other pages of the
        // current batch still complete.
        final AtomicBoolean hasNextBatch = new AtomicBoolean(true);
        // Holds the last error reported by any page; it is thrown only after the whole batch is
        // done.
        final AtomicReference<SynchronizationException> exception = new AtomicReference<>();
        for (int i = 0; i < pagesCount; i++) {
            final SelectQuery loadPageQuery = getLoadPageQuery(i * topCount + offset);
            dataServiceExecutor.executeSelect(loadPageQuery, new SelectQueryHandler<EntityResultSet>() {
                @Override
                public void onSuccess(EntityResultSet result) {
                    List<Entity> entityItems = null;
                    // When stopped, entityItems stays null, so the batch is treated as
                    // finished, but the latch is still released.
                    if (!isStateEqual(SyncState.STOPPED)) {
                        try {
                            entityItems = result.getValue();
                            List<String> importedValues = onPageImported(entityItems);
                            syncItemsCount.getAndAdd(importedValues.size());
                            if (importOptions.collectImportData()) {
                                syncIds.addAll(importedValues);
                            }
                        } catch (SynchronizationException e) {
                            exception.set(e);
                        }
                    }
                    if (isSyncFinished(entityItems)) {
                        hasNextBatch.set(false);
                    }
                    onProgress(syncItemsCount);
                    batchFinisher.countDown();
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed query stops paging and is rethrown once the latch opens.
                    exception.set(new SynchronizationException(e));
                    hasNextBatch.set(false);
                    batchFinisher.countDown();
                }
            }, EntityResultSet.class);
        }
        batchFinisher.await();
        if (exception.get() != null) {
            throw exception.get();
        }
        // A stop during the batch ends here without finishImport, so no sync date or result is
        // written.
        if (isStateEqual(SyncState.STOPPED)) {
            return;
        }
        if (hasNextBatch.get()) {
            // The next batch begins right after the last page of this one.
            syncBatch(importOptions.getPagesCount(), currentIteration + pagesCount, syncIds, syncItemsCount);
        } else {
            finishImport(syncIds);
        }
    }

    private void syncBySkipToken(List<String> syncIds, final AtomicInteger syncItemsCount)
            throws SynchronizationException {
        if (isStopped()) {
            return;
        }
        doSyncBySkipToken(syncIds, syncItemsCount);
        // Each page is loaded by one recursive call; a null token after a page means the last page
        // was reached or the sync was stopped.
        if (nextSkipTokenId == null) {
            finishImport(syncIds);
        } else {
            syncBySkipToken(syncIds, syncItemsCount);
        }
    }

    /**
     * Loads one page synchronously. nextSkipTokenId is left null when the import should stop, and
     * holds the last fetched id otherwise.
     */
    private void doSyncBySkipToken(final List<String> syncIds, final AtomicInteger syncItemsCount)
            throws SynchronizationException {
        SelectQuery selectQuery = getLoadPageQueryWithSkipToken();
        EntityResultSet result;
        try {
            result = dataServiceExecutor.executeSelect(selectQuery, EntityResultSet.class);
            // Checked after the blocking query, so a stop during the request discards its rows.
            if (isStopped()) {
                nextSkipTokenId = null;
                return;
            }
        } catch (Exception e) {
            throw new SynchronizationException(e);
        }
        List<Entity> pageItems = result.getValue();
        List<String> importedValues = onPageImported(pageItems);
        syncItemsCount.getAndAdd(importedValues.size());
        if (importOptions.collectImportData()) {
            syncIds.addAll(importedValues);
        }
        onProgress(syncItemsCount);
        // The last fetched id becomes the lower bound for the next page
        if (isSyncFinished(pageItems)) {
            nextSkipTokenId = null;
        } else {
            nextSkipTokenId = pageItems.get(pageItems.size() - 1).getPrimaryValue();
        }
    }

    /**
     * Filters the page through the export log, inserts what remains with the configured save
     * strategy and returns the values the insert reports. An empty remainder returns an empty list
     * without touching storage.
     */
    private List<String> onPageImported(List<Entity> entityItems) throws SynchronizationException {
        List<String> importedValues;
        entityItems = excludeExportingRecords(entityItems);
        if (!entityItems.isEmpty()) {
            SQLiteStorage storage = new SQLiteStorage(entitySchemaManager);
            storage.setSaveStrategy(importOptions.getSaveStrategy());
            try {
                importedValues = storage.insert(entityItems);
            } catch (Exception e) {
                throw new SynchronizationException(e);
            }
            // When file import is configured, files for the same filtered rows are imported by a
            // nested adapter before the page counts as done.
            if (importOptions.getFileImportOptions() != null) {
                FileImportSyncAdapter fileImportAdapter
                        = new FileImportSyncAdapter(importOptions.getFileImportOptions());
                final AtomicReference<SynchronizationException> exception = new AtomicReference<>();
                // The nested adapter reports errors through its handler; the captured one is
                // checked right after synchronize returns and rethrown, which fails the whole
                // import.
                fileImportAdapter.setHandler(new ImportSyncHandler() {
                    @Override
                    public void onError(SynchronizationException syncError) {
                        exception.set(syncError);
                    }
                });
                fileImportAdapter.setRecords(entityItems);
                fileImportAdapter.synchronize();
                if (exception.get() != null) {
                    throw exception.get();
                }
            }
        } else {
            importedValues = new ArrayList<>();
        }
        return importedValues;
    }

    private void finishImport(List<String> syncIds) {
        // A stopped sync neither saves the sync date nor publishes a result.
        if (isStopped()) {
            return;
        }
        if (shouldUpdateLastSyncDate()) {
            updateModelLastSyncDate();
        }
        if (shouldHandle()) {
            // The result gets a copy of the collected values; the list stays empty unless
            // collectImportData is set.
            ImportSyncResult result = new ImportSyncResult(new ArrayList<>(syncIds));
            handler.setResult(result);
        }
    }

    private boolean shouldUpdateLastSyncDate() {
        return importOptions.isUpdateLastSyncDate();
    }

    private void updateModelLastSyncDate() {
        try {
            EntitySyncDate.set(entitySchema.getName(), importOptions.getLastSyncDateKey(), startSyncDate);
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    private SelectQuery getDefaultLoadPageQuery() {
        // Base query shared by both modes: the configured columns and page size, without filters
        // or offset.
        return new SelectQuery(importOptions.getEntityName())
                .setColumns(importOptions.getColumns())
                .setRowCount(importOptions.getPageSize());
    }

    private SelectQuery getLoadPageQuery(int rowsOffset) {
        return getDefaultLoadPageQuery().setFilters(filters).setRowsOffset(rowsOffset);
    }

    private SelectQuery getLoadPageQueryWithSkipToken() {
        SelectQuery query = getDefaultLoadPageQuery();
        QueryFilterGroup selectQueryFilters;
        if (nextSkipTokenId != null) {
            // After the first page, a primary-value-greater-than-token condition is added to the
            // caller filters.
            selectQueryFilters = getSkipTokenFilter();
        } else {
            selectQueryFilters = filters;
        }
        query.setFilters(selectQueryFilters);
        // Ordering on the primary column lets the greater-than token step through rows without
        // gaps or repeats.
        applySkipTokenOrderSettings(query);
        return query;
    }

    private QueryFilterGroup getSkipTokenFilter() {
        QueryFilterGroup result = new QueryFilterGroup();
        if (filters != null) {
            result.addFilter(filters);
        }
        String primaryColumnName = entitySchema.getPrimaryColumnName();
        // Example: a page ending with primary value K makes the next query ask for rows with a
        // primary value greater than K, still within the caller filters.
        QueryCompareFilter skipTokenFilter = new QueryCompareFilter(primaryColumnName, nextSkipTokenId);
        skipTokenFilter.setComparisonType(QueryComparisonType.GREATER);
        result.addFilter(skipTokenFilter);
        return result;
    }

    private void applySkipTokenOrderSettings(SelectQuery query) {
        String primaryColumnName = entitySchema.getPrimaryColumnName();
        // The primary column is added to the query if it is absent, then made the first ascending
        // sort key, so the last row of a page holds the largest primary value returned.
        QueryColumn queryColumn = query.getColumns().get(primaryColumnName);
        if (queryColumn == null) {
            queryColumn = new QueryColumn(primaryColumnName);
            query.addColumn(queryColumn);
        }
        queryColumn.setOrderDirection(QueryOrderDirection.ASC);
        queryColumn.setOrderPosition(0);
    }

    private static synchronized long getServerTimeDifference() throws SynchronizationException {
        // Computed once; on failure the field stays null, so the next call asks the server again.
        if (serverDateTimeDifference == null) {
            Date currentDateTime = new Date();
            MobileDataService mobileDataService = new MobileDataService();
            Date serverDateTime;
            try {
                serverDateTime = mobileDataService.getCurrentTimeInUTC();
            } catch (Exception e) {
                throw new SynchronizationException("Unable to get server time", e);
            }
            // Positive when the server clock is ahead; e.g. a server reading of 1005000 ms against
            // a local 1000000 ms gives 5000.
            serverDateTimeDifference = serverDateTime.getTime() - currentDateTime.getTime();
        }
        return serverDateTimeDifference;
    }
}
