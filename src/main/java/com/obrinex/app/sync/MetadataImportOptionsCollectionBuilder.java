/*
 * Produces the import options for a whole sync by running MetadataImportOptionsBuilder once per
 * entity with the same flags. Entities that have an import config in the manifest come first, in
 * position order, skipping ignored and non-required models. If a list of entity names was set,
 * only those are built, and requested names without a usable config follow afterwards if the
 * schema has them.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.metadata.Manifest;
import com.obrinex.app.metadata.ModelDataImportConfig;
import com.obrinex.core.entity.EntitySchemaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MetadataImportOptionsCollectionBuilder {

    private ApplicationMetadata metadata;
    private boolean includeExpandLookups;
    private ImportOptions defaultImportOptions;
    /**
     * Null means all configured entities; a non-null list restricts and extends the set.
     */
    private List<String> entityNames = null;
    private boolean includeRequiredDataFilter = false;
    private boolean includeLastSyncDateFilter = false;

    /**
     * Orders the manifest's configs by position using Collections.sort, which reorders the
     * returned list in place, with a missing position treated as Integer.MAX_VALUE. For example,
     * positions 3, null and 1 come out as 1, 3, null.
     */
    private List<ModelDataImportConfig> getSortedModelDataImportConfigs() throws InvalidMetadataException {
        List<ModelDataImportConfig> configs = metadata.getManifest().getSyncOptions().getModelDataImportConfig();
        Collections.sort(configs, new Comparator<ModelDataImportConfig>() {
            @Override
            public int compare(ModelDataImportConfig o1, ModelDataImportConfig o2) {
                int position1 = o1.getPosition() == null ? Integer.MAX_VALUE : o1.getPosition();
                int position2 = o2.getPosition() == null ? Integer.MAX_VALUE : o2.getPosition();
                return (position1 - position2);
            }
        });
        return configs;
    }

    /**
     * Every entity gets its metadata filters. The required-data and last-sync filters are added
     * only when their flags are on. expandAllLookups is never set, so only configured lookups can
     * be expanded.
     */
    private ImportOptions build(String entityName) throws Exception {
        MetadataImportOptionsBuilder builder = new MetadataImportOptionsBuilder(entityName, metadata, defaultImportOptions);
        builder.setIncludeExpandLookups(includeExpandLookups);

        builder.buildMetadataFilters();

        if (includeRequiredDataFilter) {
            builder.buildRequiredDataFilter();
        }
        if (includeLastSyncDateFilter) {
            builder.buildLastSyncDateFilter();
        }
        return builder.getImportOptions();
    }

    public MetadataImportOptionsCollectionBuilder(ApplicationMetadata metadata, ImportOptions defaultImportOptions) {
        this.metadata = metadata;
        this.defaultImportOptions = defaultImportOptions;
    }

    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }

    public void setIncludeExpandLookups(boolean includeExpandLookups) {
        this.includeExpandLookups = includeExpandLookups;
    }

    public void setIncludeRequiredDataFilter(boolean includeRequiredDataFilter) {
        this.includeRequiredDataFilter = includeRequiredDataFilter;
    }

    public void setIncludeLastSyncDateFilter(boolean includeLastSyncDateFilter) {
        this.includeLastSyncDateFilter = includeLastSyncDateFilter;
    }

    public List<ImportOptions> build() throws Exception {
        List<ImportOptions> result = new ArrayList<ImportOptions>();
        List<ModelDataImportConfig> configs = getSortedModelDataImportConfigs();
        // Copied so matched names can be removed without changing the caller's list.
        List<String> sourceEntityNames = this.entityNames != null
                ? new LinkedList<String>(this.entityNames) : null;
        EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(metadata);
        Manifest manifest = metadata.getManifest();
        for (ModelDataImportConfig config : configs) {
            String entityName = config.getName();
            // These configs are skipped before their names are removed, so a requested name
            // matching one of them stays in sourceEntityNames for the second loop.
            if (config.isIgnore() || !manifest.isModelRequired(entityName)) {
                continue;
            }
            if (sourceEntityNames != null) {
                if (!sourceEntityNames.contains(entityName)) {
                    continue;
                }
                // remove drops only the first occurrence, so a name requested twice reaches the
                // second loop too.
                sourceEntityNames.remove(entityName);
            }
            ImportOptions options = build(entityName);
            result.add(options);
        }
        // import the remaining requested entities that exist in the schema
        if (sourceEntityNames != null) {
            // These names have no config entry, so MetadataImportOptionsBuilder falls back to an
            // empty config for them; names the schema manager does not know are dropped.
            for (String entityName : sourceEntityNames) {
                if (!schemaManager.has(entityName)) {
                    continue;
                }
                ImportOptions options = build(entityName);
                result.add(options);
            }
        }
        return result;
    }

}
