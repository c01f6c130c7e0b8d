/*
 * Runs one full application sync as a chain of smaller sync adapters. First comes an optional
 * re-login, then system data, metadata and system settings, then data exchange, and finally the
 * stored last sync date. Each sub-adapter runs through runSyncAdapter, which stores it in
 * runningSyncAdapter under this object's lock, so stopSync can stop whichever one is active. Step
 * start, finish and progress events from the sub-adapters are passed to the handler only while the
 * sync is not stopped. Data exchange is hybrid, offline or skipped, depending on the manifest,
 * feature flags and system settings.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.LicenseException;
import com.obrinex.app.SystemSettings;
import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.app.metadata.SyncOptions;
import com.obrinex.core.auth.AuthEngine;
import com.obrinex.core.data.DataQueryException;
import com.obrinex.core.data.Features;
import com.obrinex.core.service.MobileDataService;
import com.obrinex.core.util.Logger;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSyncAdapter extends SyncAdapter<AppSyncHandler> {

    /**
     * Loaded for the current revision in syncData. importData, exportData and eraseDuplicates read
     * it, so they must run after that assignment.
     */
    private ApplicationMetadata applicationMetadata;
    /**
     * The sub-adapter now running, or null between steps. It is read and written only while
     * holding this object's lock.
     */
    private SyncAdapter runningSyncAdapter;

    @Override
    protected void startSync() throws SynchronizationException {
        try {
            // Taken before any step runs, so the saved last sync date marks when this sync
            // started, not when it ended.
            Date currentDate = new Date();
            doAutoLoginIfPossible();
            syncAllMetadata();
            syncData();
            updateLastSyncDate(currentDate);
        } catch (SynchronizationException e) {
            // Rethrown as is so the general catch below does not wrap it a second time. Every
            // other exception becomes a SynchronizationException.
            throw e;
        } catch (Exception e) {
            throw new SynchronizationException(e);
        }
    }

    @Override
    protected synchronized void stopSync() {
        // Stop the currently running sync adapter, if any.
        if (runningSyncAdapter != null) {
            // Only the active sub-adapter is stopped here. Later steps skip themselves by checking
            // isStopped in runSyncAdapter, syncData, updateLastSyncDate and the event helpers.
            runningSyncAdapter.stop();
        }
    }

    /**
     * Runs the specified SyncAdapter and keeps track of it so that it can be stopped.
     */
    private void runSyncAdapter(SyncAdapter syncAdapter) throws SynchronizationException {
        // If the sync was stopped then we should not run the sync adapter.
        synchronized (this) {
            // The stop check and the store share the lock that stopSync holds, so they cannot
            // interleave with it. A stopped sync makes the step return silently instead of
            // throwing.
            if (this.isStopped()) return;
            runningSyncAdapter = syncAdapter;
        }
        try {
            syncAdapter.synchronize();
        } finally {
            synchronized (this) {
                // Cleared in finally so that an adapter which threw is not left as the one
                // stopSync would stop.
                runningSyncAdapter = null;
            }
        }
    }

    private void doAutoLoginIfPossible() throws Exception {
        // Re-login happens only when auto login is possible and the MobileDisableSyncRelogin
        // feature is off.
        boolean doLogin = (AuthEngine.canAutoLogin() && !Features.isEnabled("MobileDisableSyncRelogin"));
        if (doLogin) {
            AuthEngine authEngine = new AuthEngine();
            try {
                authEngine.logout();
            } catch (Exception e) {
                // A failed logout is only logged and auto login is still attempted. A failure of
                // autoLogin itself ends the sync.
                Logger.getInstance().error(e);
            }
            authEngine.autoLogin();
        }
    }

    /**
     * Synchronizes system data, metadata and system settings from the server.
     */
    private void syncAllMetadata() throws SynchronizationException {
        syncSystemData();
        // The metadata adapter reports its own step events through its handler, while the calls
        // before and after it report fixed steps.
        syncMetadata();
        syncSysSettings();
    }

    /**
     * Synchronizes system data from the server:
     * product info, license check, user info, workplaces and features.
     */
    private void syncSystemData() throws SynchronizationException {
        handleStepStart(SyncStep.SYSTEM_DATA);
        syncProductInfo();
        checkLicense();
        syncUserInfo();
        syncWorkplaces();
        syncFeatures();
        handleStepFinish(SyncStep.SYSTEM_DATA);
    }

    private void checkLicense() throws SynchronizationException {
        try {
            JSONObject productInfo = ApplicationSettingsEntity.getProductInfo();
            // Reads product info from the local settings entity. When none is stored, no license
            // check is made.
            if (productInfo != null) {
                JSONObject version = productInfo.getJSONObject("Version");
                // The server license call is made only when the stored version is exactly Major 7,
                // Minor 16, Build 0. Any other version skips it.
                boolean isLegacy = (version.getInt("Major") == 7 && version.getInt("Minor") == 16
                        && version.getInt("Build") == 0);
                if (isLegacy) {
                    MobileDataService mobileDataService = new MobileDataService();
                    try {
                        Object  value = mobileDataService.checkLicense().get("result");
                        // Only an explicit false result fails the check. A missing or non-Boolean
                        // result passes.
                        if (value instanceof Boolean && !((Boolean)value)) {
                            throw new LicenseException();
                        }
                    } catch (Exception e) {
                        // Also catches the LicenseException thrown just above, so a license
                        // failure reaches the caller wrapped in SynchronizationException.
                        throw new SynchronizationException(e);
                    }
                }
            }
        } catch (JSONException  ex) {
            // A missing Version object or number field is logged, and the license check is skipped
            // rather than failed.
            Logger.getInstance().error(ex);
        }
    }

    private void syncData() throws Exception {
        // When the manifest allows hybrid mode and the feature enables it, local changes are
        // exported and then the hybrid import runs. Otherwise offline mode exports, imports and
        // then erases duplicates. Online mode without hybrid exchanges no data.
        if (this.isStopped()) return;
        applicationMetadata = ApplicationMetadata.getInstanceForCurrentRevision();
        // startSync wraps this into a SynchronizationException, ending the sync before the last
        // sync date is saved.
        if (applicationMetadata == null)
            throw new IllegalStateException("Couldn't sync data without metadata");

        // Hybrid mode is used only if it is not disabled in the manifest
        if (!applicationMetadata.getManifest().isHybridModeDisabled() && Features.isHybridMode()) {
            // Upload local changes
            exportData();
            // Download remote changes
            importHybridModeData();
        } else if (!SystemSettings.isOnlineMode()) {
            // Upload local changes
            exportData();
            // Download remote changes
            importData();
            // Remove local records that were replaced by duplicates on the server
            if (isAppSynchronized())
                eraseDuplicates();
        }
    }

    private void importData() throws Exception {
        handleStepStart(SyncStep.IMPORT_DATA);
        SyncOptions syncOptions = applicationMetadata.getManifest().getSyncOptions();
        // Page size, pages per transaction and skip token use come from the manifest's sync
        // options. They serve as defaults for the per-metadata options builder.
        ImportOptions defaultImportOptions = new ImportOptions.Builder()
                .setPageSize(syncOptions.getImportPageSize())
                .setPagesCount(syncOptions.getPagesInImportTransaction())
                .setUseSkipToken(syncOptions.isUseSkipToken()).build();
        MetadataImportOptionsCollectionBuilder importOptionsBuilder =
                new MetadataImportOptionsCollectionBuilder(applicationMetadata, defaultImportOptions);
        importOptionsBuilder.setIncludeLastSyncDateFilter(true);
        List<ImportOptions> importOptionsList = importOptionsBuilder.build();
        ImportSyncAdapter syncAdapter = new ImportSyncAdapter(applicationMetadata, importOptionsList);
        syncAdapter.setHandler(new ImportSyncHandler() {
            @Override
            public void onProgress(List<ProgressInfo> progress) {
                handleProgress(progress, SyncStep.IMPORT_DATA);
            }
        });
        // If the sync was stopped, runSyncAdapter returns without importing, and handleStepFinish
        // also suppresses the finish event.
        runSyncAdapter(syncAdapter);
        handleStepFinish(SyncStep.IMPORT_DATA);
    }

    private void importHybridModeData() throws SynchronizationException {
        handleStepStart(SyncStep.IMPORT_DATA);
        // Takes no metadata or import options, unlike importData.
        HybridModeImportSyncAdapter syncAdapter = new HybridModeImportSyncAdapter();
        syncAdapter.setHandler(new ImportSyncHandler() {
            @Override
            public void onProgress(List<ProgressInfo> progress) {
                handleProgress(progress, SyncStep.IMPORT_DATA);
            }
        });
        runSyncAdapter(syncAdapter);
        handleStepFinish(SyncStep.IMPORT_DATA);
    }

    private void exportData() throws SynchronizationException {
        handleStepStart(SyncStep.EXPORT_DATA);
        // syncData runs this before either import, so local changes are uploaded before remote
        // ones are downloaded.
        ExportSyncAdapter syncAdapter = new ExportSyncAdapter(applicationMetadata);
        syncAdapter.setHandler(new ExportSyncHandler() {
            @Override
            public void onProgress(List<ProgressInfo> progress) {
                handleProgress(progress, SyncStep.EXPORT_DATA);
            }
        });
        runSyncAdapter(syncAdapter);
        handleStepFinish(SyncStep.EXPORT_DATA);
    }

    private void syncMetadata() throws SynchronizationException {
        MetadataSyncAdapter syncAdapter = new MetadataSyncAdapter();
        syncAdapter.setHandler(new MetadataSyncHandler() {
            @Override
            public void onStepStart(SyncStep step) {
                handleStepStart(step);
            }

            @Override
            public void onStepFinish(SyncStep step) {
                handleStepFinish(step);
            }
        });
        runSyncAdapter(syncAdapter);
    }

    private void syncFeatures() throws SynchronizationException {
        FeatureImportSyncAdapter syncAdapter = new FeatureImportSyncAdapter();
        runSyncAdapter(syncAdapter);
    }

    private void syncProductInfo() throws SynchronizationException {
        ProductInfoSyncAdapter syncAdapter = new ProductInfoSyncAdapter();
        runSyncAdapter(syncAdapter);
    }

    private void syncUserInfo() throws SynchronizationException {
        UserInfoSyncAdapter syncAdapter = new UserInfoSyncAdapter();
        runSyncAdapter(syncAdapter);
    }

    private void syncSysSettings() throws SynchronizationException {
        // Reported as its own step, while the five system data calls share the single SYSTEM_DATA
        // step.
        handleStepStart(SyncStep.SYSTEM_SETTINGS);
        SystemSettingsSyncAdapter syncAdapter = new SystemSettingsSyncAdapter();
        runSyncAdapter(syncAdapter);
        handleStepFinish(SyncStep.SYSTEM_SETTINGS);
    }

    private void syncWorkplaces() throws SynchronizationException {
        WorkplacesSyncAdapter syncAdapter = new WorkplacesSyncAdapter();
        runSyncAdapter(syncAdapter);
    }

    /**
     * Deletes local records that were replaced by duplicates.
     */
    private void eraseDuplicates() throws SynchronizationException {
        DuplicateSyncAdapter syncAdapter = new DuplicateSyncAdapter(applicationMetadata.getEntitySchemaManager());
        runSyncAdapter(syncAdapter);
    }

    private boolean isAppSynchronized() {
        boolean result = false;
        try {
            // Only a non-null stored date counts. This sync's date is saved only after syncData,
            // so the value here comes from an earlier sync.
            result = ApplicationSettingsEntity.getLastSyncDate() != null;
        } catch (Exception e) {
            // Read errors are logged and treated as not synchronized, which skips duplicate
            // removal.
            Logger.getInstance().error(e);
        }
        return result;
    }

    private void updateLastSyncDate(Date date) {
        // A stopped sync leaves the previous date in place.
        if (this.isStopped()) return;
        try {
            ApplicationSettingsEntity entity = ApplicationSettingsEntity.getInstance();
            entity.set("LastSyncDate", date);
            entity.save();
        } catch (DataQueryException e) {
            // Only query errors are caught. They are logged and the sync still completes.
            Logger.getInstance().error(e);
        }
    }

    private void handleStepStart(SyncStep step) {
        // Events go out only when shouldHandle allows it and the sync is not stopped. The finish
        // and progress helpers below use the same gate.
        if (this.shouldHandle() && !this.isStopped())
            handler.onStepStart(step);
    }

    private void handleStepFinish(SyncStep step) {
        if (this.shouldHandle() && !this.isStopped())
            handler.onStepFinish(step);
    }

    private void handleProgress(List<ProgressInfo> progress, SyncStep step) {
        // Tags sub-adapter progress with the step it belongs to, either IMPORT_DATA or
        // EXPORT_DATA.
        if (this.shouldHandle() && !this.isStopped())
            handler.onProgress(progress, step);
    }
}
