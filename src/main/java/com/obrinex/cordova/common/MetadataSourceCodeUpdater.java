/*
 * Regenerates script files from synced metadata: one JavaScript file per entity model and one
 * application manifest file, both written under the current revision's folders. update runs the
 * model step before the manifest step. Each step compares checksums from the inherited metadata
 * and previousMetadata fields and rewrites only what changed, or everything when there is no
 * previous metadata. Read, parse and write failures in the manifest step surface as
 * InvalidMetadataException.
 */
package com.obrinex.cordova.common;

import com.obrinex.app.SystemPaths;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.sync.MetadataUpdater;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.service.MetadataChecksumInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataSourceCodeUpdater extends MetadataUpdater {

    private static final String FILE_NAME_APP_MANIFEST = "appmanifest.js";

    @Override
    public void update() throws IOException, InvalidMetadataException {
        updateModelSourceCode();
        updateManifest();
    }

    /**
     * Each selected model name is resolved through the schema manager for the new metadata, turned
     * into source by ModelGenerator and saved as its name plus .js. Models present only in the
     * previous checksums are not visited.
     */
    private void updateModelSourceCode() throws IOException, InvalidMetadataException {
        MetadataChecksumInfo metadataChecksumInfo = metadata.getMetadataChecksumInfo();
        Set<String> modelNames = previousMetadata == null ?
                metadataChecksumInfo.getModels().keySet() :
                getChangedModels(metadata.getMetadataChecksumInfo(), previousMetadata.getMetadataChecksumInfo());

        EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(metadata);
        String sourceCodeDirectoryPath = SystemPaths.getSourceCodeDirectoryPath(metadata.getRevision());
        for (String modelName : modelNames) {
            EntitySchema schema = schemaManager.get(modelName);
            String modelSource = new ModelGenerator(schema).generate();
            saveModelSourceCode(sourceCodeDirectoryPath, modelName, modelSource);
        }
    }

    /**
     * The manifest is rebuilt when there is no previous metadata or when its manifest checksum
     * differs. The output is two statements: the first merges the strings object from the package
     * manifests file into a global object with Ext.apply, and the second loads the manifest file's
     * JSON as a one-element array.
     */
    private void updateManifest() throws InvalidMetadataException {
        if (previousMetadata != null
                && previousMetadata.getMetadataChecksumInfo().getManifest().equals(
                metadata.getMetadataChecksumInfo().getManifest())
                ) {
            return;
        }
        try {
            JSONObject strings = getManifestStrings();
            JSONObject manifest = getManifestSrc();
            String source = "Ext.apply(Terrasoft.LS, " + strings.toString() + ");\n"
                    + "Terrasoft.ApplicationConfig.load([" + manifest.toString() + "]);";
            saveManifestFile(source);
        } catch (IOException e) {
            throw new InvalidMetadataException("Unable to read package manifests metadata", e);
        } catch (JSONException e) {
            throw new InvalidMetadataException("Unable to parse package manifests metadata", e);
        }
    }

    private JSONObject getManifestSrc() throws IOException, JSONException {
        String source = FSUtils.readFile(SystemPaths.getManifestFilePath(metadata.getRevision()));
        return new JSONObject(source);
    }

    private JSONObject getManifestStrings() throws IOException, JSONException {
        JSONObject packageManifest = getPackageManifest();
        return packageManifest.getJSONObject("strings");
    }

    private JSONObject getPackageManifest() throws IOException, JSONException {
        String source = FSUtils.readFile(SystemPaths.getPackageManifestsFilePath(metadata.getRevision()));
        return new JSONObject(source);
    }

    /**
     * Any exception, not only IOException, is wrapped, so the caller sees a single
     * InvalidMetadataException type.
     */
    private void saveManifestFile(String source) throws InvalidMetadataException {
        try {
            FSUtils.writeFile(
                    FSUtils.combinePath(
                            SystemPaths.getRevisionPath(metadata.getRevision()),
                            FILE_NAME_APP_MANIFEST),
                    source);
        } catch (Exception e) {
            throw new InvalidMetadataException("Unable to create manifest metadata file", e);
        }
    }

    /**
     * A model counts as changed when its new checksum differs from the old one or it has no old
     * one; for example, old {A:1, B:2} and new {A:1, B:3, C:4} give {B, C}.
     */
    private Set<String> getChangedModels(MetadataChecksumInfo newInfo, MetadataChecksumInfo oldInfo) {
        Set<String> changedModels = new HashSet<>();
        Map<String, String> oldModelChecksums = oldInfo.getModels();
        for (Map.Entry<String, String> newModelCheckSum : newInfo.getModels().entrySet()) {
            String modelName = newModelCheckSum.getKey();
            if (!newModelCheckSum.getValue().equals(oldModelChecksums.get(modelName))) {
                changedModels.add(modelName);
            }
        }
        return changedModels;
    }

    private void saveModelSourceCode(String sourceCodeDirectoryPath, String modelName, String source) throws IOException {
        FSUtils.writeFile(FSUtils.combinePath(sourceCodeDirectoryPath, modelName + ".js"), source);
    }
}
