/*
 * Deletes local records that the duplicate history marks as replaced since the last sync. For each
 * history entry with an OldRecordId, it builds a delete for that id in the entry's schema, unless
 * the id still has export log entries. All deletes run as one local batch, and any error is logged
 * rather than passed to the caller.
 */
package com.obrinex.app.sync;

import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.DuplicatesHistory;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.BatchQuery;
import com.obrinex.core.data.query.EntityQuery;
import com.obrinex.core.entity.Entity;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DuplicateSyncAdapter extends SyncAdapter<SyncHandler> {

    private final EntitySchemaManager schemaManager;

    /**
     * Initializes a new instance of the {@link DuplicateSyncAdapter} with the entity schema manager for subsequent use.
     * @param schemaManager Entity schema manager.
     */
    public DuplicateSyncAdapter(EntitySchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    @Override
    protected void startSync() {
        Date lastSyncDate = ApplicationSettingsEntity.getLastSyncDate();
        // Without a stored last sync date nothing is loaded, so nothing is deleted.
        if (lastSyncDate == null) return;
        List<Entity> records = new DuplicatesHistory(schemaManager).loadNewData(lastSyncDate);
        if (records.isEmpty()) return;

        try {
            ExportLog localChanges = new ExportLog();
            // Checked once, so an empty log skips the per-record log lookup inside the loop.
            boolean isExportLogEmpty = localChanges.isEmpty();

            List<EntityQuery> deleteQueries = new ArrayList<>();
            for (Entity record : records) {
                String oldRecordId = record.getString("OldRecordId");
                // History entries without an old id are skipped.
                if (oldRecordId == null) continue;
                // Records that still have entries in the export log are not deleted.
                if (isExportLogEmpty || localChanges.getByRecordId(oldRecordId).isEmpty()) {
                    String schemaName = record.getString("SchemaTableName");
                    EntitySchema schema = schemaManager.get(schemaName);
                    Entity deleteRecord = new Entity(schema, oldRecordId);
                    EntityQuery deleteQuery = deleteRecord.createDeleteQuery();
                    deleteQueries.add(deleteQuery);
                }
            }

            if (deleteQueries.isEmpty()) return;
            // A stop at this point means no delete runs at all. Once the batch starts, it is not
            // interrupted here.
            if (this.isStopped()) return;
            QueryExecutor localQueryExecutor = new QueryExecutor(DataSourceType.LOCAL, schemaManager);
            localQueryExecutor.executeBatchChange(new BatchQuery(deleteQueries));
        } catch (Exception ex) {
            // Errors are only logged, so a failed cleanup does not fail the surrounding sync.
            Logger.getInstance().error(ex);
        }
    }
}
