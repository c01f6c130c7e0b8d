/*
 * Brings the local application metadata up to date by downloading it into a new numbered revision
 * directory and applying it to the database, the manifest and any extension updater. A sync is
 * full when there is no usable previous revision or the culture or workplace has changed.
 * Otherwise it is incremental, and it first asks the service whether the stored total checksum is
 * out of date, skipping the download if not. The revision numbers, sync mode and checksum that
 * initialize sets are shared state read by every later step. The revision info file and the
 * settings written at the end are what the next sync reads back.
 */
package com.obrinex.app.sync;

import com.obrinex.app.AppPackageDependencies;
import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.SystemPaths;
import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.app.metadata.MetadataManifestUpdater;
import com.obrinex.core.ApplicationContext;
import com.obrinex.core.ApplicationSettings;
import com.obrinex.core.UserInfo;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.service.MetadataChecksumInfo;
import com.obrinex.core.service.MobileMetadataService;
import com.obrinex.core.util.Logger;
import com.obrinex.core.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MetadataSyncAdapter extends SyncAdapter<MetadataSyncHandler> {

    private String workplaceCode;
    private String cultureName;
    private JSONObject revisionInfo;
    private MetadataChecksumInfo checksumInfo = null;
    private Integer revision;
    private Integer newRevision;
    private boolean isFullSync;
    /**
     * False skips the database update only; the manifest and extension updaters still run.
     */
    private boolean shouldUpdateDB = true;

    public void setShouldUpdateDB(boolean value) {
        shouldUpdateDB = value;
    }

    @Override
    protected synchronized void startSync() throws SynchronizationException {
        initialize();
        try {
            if (!isFullSync && !hasChanges()) {
                setResult(false);
                return;
            }
            loadMetadata();
            processMetadata();
            setResult(true);
        } catch (SynchronizationException e) {
            throw e;
        } catch (Exception e) {
            throw new SynchronizationException(e);
        } finally {
            removeTmpFile();
        }
    }

    /**
     * The new revision directory is cleared first so no files remain from an earlier attempt. For
     * an incremental sync it is then filled with the current revision's files, and the downloaded
     * archive is unzipped over them.
     */
    private void loadMetadata() throws SynchronizationException {
        try {
            handleStepStart(SyncStep.METADATA);
            clearNewRevisionDirectory();
            if (!isFullSync) {
                copyCurrentRevisionToNewRevision();
            }
            downloadMetadata();
            handleStepFinish(SyncStep.METADATA);
        } catch (Exception e) {
            throw new SynchronizationException(e);
        }

    }

    /**
     * The revision info and settings are written only after the structure update returns normally,
     * so a failed update does not record the new revision.
     */
    private void processMetadata() throws SynchronizationException {
        try {
            handleStepStart(SyncStep.UPDATE_STRUCTURE);
            updateApplicationStructure();
            saveNewRevision();
            handleStepFinish(SyncStep.UPDATE_STRUCTURE);
        } catch (Exception e) {
            throw new SynchronizationException(e);
        }
    }

    /**
     * Progress is reported only when shouldHandle allows it and the sync has not been stopped.
     */
    private void handleStepStart(SyncStep step) {
        if (shouldHandle() && !isStopped()) {
            handler.onStepStart(step);
        }
    }

    private void handleStepFinish(SyncStep step) {
        if (shouldHandle() && !isStopped()) {
            handler.onStepFinish(step);
        }
    }

    /**
     * With no stored revision both numbers are 0, marking a first sync. Otherwise the latest
     * downloaded revision, NewApplicationRevision if set, becomes the base. For example,
     * ApplicationRevision 2 with NewApplicationRevision 4 gives revision 4 and newRevision 5.
     */
    private void initialize() {
        revision = ApplicationSettingsEntity.getRevision();
         if (revision == null) {
            revision = newRevision = 0;
        } else {
            newRevision = ApplicationSettingsEntity.getNewRevision();
            if (newRevision != null) {
                revision = newRevision;
            }
            newRevision = revision + 1;
        }
        workplaceCode = ApplicationSettings.getInstance().getWorkplaceCode();
        cultureName = UserInfo.getInstance().getCultureName();
        // Must come after the revision numbers are set, since getCurrentRevisionInfo checks
        // newRevision and reads the file for revision.
        revisionInfo = getCurrentRevisionInfo();
        if (revisionInfo == null) {
            checksumInfo = null;
            isFullSync = true;
        }  else {
            checksumInfo = getChecksumInfo();
            // A non-null checksumInfo therefore always comes with a loaded revisionInfo, which
            // isWorkplaceChanged relies on later.
            isFullSync = checksumInfo == null || isCultureChanged() || isWorkplaceChanged();
        }
    }

    /**
     * Any failure loading the previous revision's metadata gives null, which makes the sync full.
     */
    private MetadataChecksumInfo getChecksumInfo() {
        try {
            ApplicationMetadata previousMetadata = ApplicationMetadata.getInstanceForRevision(revision);
            return previousMetadata.getMetadataChecksumInfo();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isCultureChanged() {
        // optString returns an empty string for a missing key, so an info file without it counts
        // as a change.
        String currentCultureName = revisionInfo.optString("cultureName");
        return !cultureName.equals(currentCultureName);
    }

    private boolean isWorkplaceChanged() {
        return !workplaceCode.equals(revisionInfo.optString("workplaceCode"));
    }

    private boolean hasPreviousRevision() {
        return checksumInfo != null;
    }

    /**
     * Only called for incremental syncs; it asks the metadata service to compare the stored total
     * checksum for this workplace.
     */
    private boolean hasChanges() throws Exception {
        if (checksumInfo == null) {
            return true;
        }
        MobileMetadataService metadataService = new MobileMetadataService();
        String totalChecksum = checksumInfo.getTotalChecksum();
        return metadataService.hasChanges(workplaceCode, totalChecksum);
    }

    private JSONObject getCurrentRevisionInfo() {
        // newRevision is 0 only on a first sync, where no revision info can exist yet.
        if (newRevision == 0) {
            return null;
        }
        String filePath = SystemPaths.getRevisionInfoFilePath(revision);
        if (!new File(filePath).exists()) {
            return null;
        }
        try {
            String revisionInfoText = FSUtils.readFile(filePath);
            return new JSONObject(revisionInfoText);
        } catch (Exception e) {
            Logger.getInstance().error(e);
            return null;
        }
    }

    private void copyCurrentRevisionToNewRevision() throws IOException {
        if (isStopped()) {
            return;
        }
        String currentRevisionPath = SystemPaths.getRevisionPath(revision);
        File currentRevision = new File(currentRevisionPath);
        String newRevisionPath = SystemPaths.getRevisionPath(newRevision);
        FileUtils.copyDirectory(currentRevision, new File(newRevisionPath));
    }

    private void downloadMetadata() throws Exception {
        if (isStopped()) {
            return;
        }
        String metadataPath = getMetadataTmpZipPath();
        MobileMetadataService metadataService = new MobileMetadataService();
        // A full sync sends no checksums, so the service is not given the previous revision's
        // checksums.
        MetadataChecksumInfo info = isFullSync ? null : checksumInfo;
        metadataService.Load(workplaceCode, cultureName, metadataPath, info);
        String newRevisionPath = SystemPaths.getRevisionPath(newRevision);
        // If the sync was stopped during the download, the new directory is left without the
        // unzipped files.
        if (!isStopped()) {
            FSUtils.unzip(metadataPath, newRevisionPath);
        }
    }

    private void clearNewRevisionDirectory() {
        if (isStopped()) {
            return;
        }
        try {
            String newRevisionPath = SystemPaths.getRevisionPath(newRevision);
            FileUtils.deleteDirectory(new File(newRevisionPath));
        } catch (IOException e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * The same fixed path is written by downloadMetadata and deleted by removeTmpFile.
     */
    private String getMetadataTmpZipPath() {
        String currentSchemaPath = SystemPaths.getAppStructurePath();
        return FSUtils.combinePath(currentSchemaPath, "metadataTmp");
    }


    /**
     * Records the workplace code and culture name that isWorkplaceChanged and isCultureChanged
     * compare against on the next sync.
     */
    private void saveNewRevision() throws Exception {
        if (isStopped()) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("workplaceCode", workplaceCode);
        result.put("cultureName", cultureName);
        String filePath = SystemPaths.getRevisionInfoFilePath(newRevision);
        try (OutputStream stream = FileUtils.openOutputStream(new File(filePath))) {
            StreamUtils.writeToOutputStream(StreamUtils.toInputStream(result), stream);
        }
        saveRevisionData();
    }

    private void saveRevisionData() throws Exception {
        ApplicationSettingsEntity settings = ApplicationSettingsEntity.getInstance();
        // Only a first sync also writes ApplicationRevision (0). Later syncs advance only
        // NewApplicationRevision, which initialize then uses as the base revision.
        if (revision == 0 && newRevision == 0) {
            settings.set("ApplicationRevision", revision);
        }
        settings.set("NewApplicationRevision", newRevision);
        settings.save();
    }

    private void updateApplicationStructure() throws Exception {
        if (isStopped()) {
            return;
        }
        ApplicationMetadata metadata = ApplicationMetadata.getInstanceForRevision(newRevision);
        // Previous metadata is loaded only when a checksum was read for the current revision.
        ApplicationMetadata previousMetadata = hasPreviousRevision() ? ApplicationMetadata.getInstanceForRevision(revision) : null;
        if (shouldUpdateDB) {
            MetadataDBUpdater dbUpdater = new MetadataDBUpdater();
            dbUpdater.setMetadata(metadata);
            // The database updater gets the previous metadata whenever the workplace is unchanged,
            // even in a full sync caused by a culture change.
            if (previousMetadata != null && !isWorkplaceChanged()) {
                dbUpdater.setPreviousMetadata(previousMetadata);
            }
            dbUpdater.update();
        }
        // Update manifest
        MetadataManifestUpdater manifestUpdater = new MetadataManifestUpdater();
        callMetadataUpdater(manifestUpdater, metadata, previousMetadata);
        // Update extensions
        AppPackageDependencies packageDependencies = (AppPackageDependencies) ApplicationContext.getPackageDependencies();
        MetadataUpdater extensionUpdater = packageDependencies.getMetadataUpdaterExtension();
        if (extensionUpdater != null) {
            callMetadataUpdater(extensionUpdater, metadata, previousMetadata);
        }
    }

    /**
     * Unlike the database updater, the manifest and extension updaters get previous metadata only
     * in incremental syncs.
     */
    private void callMetadataUpdater(MetadataUpdater updater, ApplicationMetadata metadata, ApplicationMetadata previousMetadata)
            throws Exception {
        updater.setMetadata(metadata);
        if (!isFullSync) {
            updater.setPreviousMetadata(previousMetadata);
        }
        updater.update();
    }

    private void removeTmpFile() {
        try {
            File tmpFile = new File(getMetadataTmpZipPath());
            if (tmpFile.exists()) {
                // The return value of delete is ignored, and any exception is logged rather than
                // thrown because this runs in startSync's finally block.
                tmpFile.delete();
            }
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void setResult(Boolean isRevisionChanged) {
        // With no handler attached, the result is simply not reported.
        if (handler != null) {
            SyncResult<Boolean> result = new SyncResult<Boolean>(isRevisionChanged);
            handler.setResult(result);
        }
    }

}
