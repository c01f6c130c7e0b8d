/*
 * Builds the ImportOptions for one entity by merging that entity's model data import config from
 * the application metadata with options set by the caller. The constructor starts from a builder
 * taken from the default options. Setters record lookup-expansion and binary-data flags, and the
 * build*Filter methods store filters in fields. getImportOptions then reads all of this to fill in
 * the filters and work out the column list. The build*Filter methods and setters must be called
 * before getImportOptions, because their results are only read there. The lookup flags also change
 * the builder's save strategy as soon as they are set.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.entity.ApplicationSettingsEntity;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.metadata.Manifest;
import com.obrinex.app.metadata.ModelDataImportConfig;
import com.obrinex.app.metadata.SyncColumnConfig;
import com.obrinex.core.data.ColumnUtils;
import com.obrinex.core.data.DataValueType;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.QueryComparisonType;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterGroup;
import com.obrinex.core.data.query.QueryIsNullFilter;
import com.obrinex.core.data.query.QueryLogicalOperatorType;
import com.obrinex.core.data.query.QueryParameter;
import com.obrinex.core.data.query.QueryParameterExpression;
import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumn;
import com.obrinex.core.entity.EntitySchemaColumnType;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MetadataImportOptionsBuilder {

    /**
     * Entity the options are built for; it is also the key for its import config and its stored
     * last sync date.
     */
    private String entityName;
    private ApplicationMetadata metadata;
    /**
     * Kept only to read the last-sync-date key; all other options flow through the builder derived
     * from it.
     */
    private ImportOptions defaultImportOptions;
    private ImportOptions.Builder builder;
    /**
     * Cached by getImportConfig; null means it has not been looked up yet.
     */
    private ModelDataImportConfig importConfig = null;
    private boolean includeExpandLookups = false;
    private boolean expandAllLookups = false;
    /**
     * Only consulted when expandAllLookups is true; false stops lookups to schemas in the
     * manifest's system lookup list from being expanded.
     */
    private boolean expandSimpleLookups = true;
    private boolean ignoreBinaryData = false;
    private QueryFilter filters = null;
    /**
     * Column list from the caller; when non-empty it replaces the config's sync columns.
     */
    private List<String> columns = null;
    private QueryFilter requiredDataFilter = null;
    private QueryFilter lastSyncDateFilter = null;
    private QueryFilter metadataFilters = null;

    /**
     * Looks up the config lazily and caches it; an entity with no config gets an empty one named
     * after it, so later calls never see null.
     */
    private ModelDataImportConfig getImportConfig() throws InvalidMetadataException {
        if (importConfig == null) {
            importConfig = metadata.getModelDataImportConfig(entityName);
            if (importConfig == null) {
                importConfig = new ModelDataImportConfig(entityName);
            }
        }
        return importConfig;
    }

    /**
     * Returns null when neither the config nor the caller names any columns; buildColumns takes
     * that as "use every column". Binary and image columns never appear in the result; they only
     * add file import options to the builder. For example, config columns Name, Photo (IMAGE) and
     * Account (lookup) yield Name plus one Account entry from addSyncColumn, and Photo only adds a
     * file option if its config asks for binary data.
     */
    private List<String> getColumnsByImportConfig(EntitySchema schema) throws InvalidMetadataException {
        List<SyncColumnConfig> columns = getImportConfig().getSyncColumns();
        // Per-column configs keyed by name, read later for binary settings even when the caller's
        // column list replaced the config's names.
        Map<String, SyncColumnConfig> columnConfigsMap = new HashMap<String, SyncColumnConfig>();
        List<String> syncColumns = null;
        if (columns != null) {
            syncColumns = new ArrayList<String>();
            for (SyncColumnConfig columnConfig : columns) {
                columnConfigsMap.put(columnConfig.getName(), columnConfig);
                syncColumns.add(columnConfig.getName());
            }
        }
        // An empty caller list counts as unset, so the config's columns (or null) are kept.
        if (this.columns != null && !this.columns.isEmpty()) {
            syncColumns = this.columns;
        }
        if (syncColumns == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String columnName : syncColumns) {
            if (isBinaryOrImageColumn(schema, columnName)) {
                if (ignoreBinaryData) {
                    continue;
                }
                // A binary column listed only by the caller, with no config entry, adds no file
                // options.
                SyncColumnConfig config = columnConfigsMap.get(columnName);
                if (config != null && config.importBinaryData()) {
                    FileImportOptions.Builder fileOptionsBuilder = new FileImportOptions.Builder(columnName);
                    fileOptionsBuilder.setUseRecordIdAsFileName(config.useRecordIdAsFileName());
                    builder.setFileImportOptions(fileOptionsBuilder.build());
                }
            } else if (ColumnUtils.isLookupSubColumn(columnName)) {
                result.add(columnName);
            } else {
                addSyncColumn(result, schema, columnName);
            }
        }
        return result;
    }

    /**
     * With no configured columns, every non-binary schema column goes through addSyncColumn. With
     * a configured list, the primary, primary display, ModifiedOn and CreatedOn columns are added,
     * plus RecordInactive for schemas using deactivation, because they may be missing from the
     * list.
     */
    private List<String> buildColumns() throws InvalidMetadataException {
        EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(metadata);
        EntitySchema schema = schemaManager.get(entityName);
        List<String> result = getColumnsByImportConfig(schema);
        if (result == null) {
            result = new ArrayList<String>();
            // The schema's names are copied into a new list before iterating.
            List<String> allColumns = new ArrayList<String>(schema.getColumnNames());
            for (String column : allColumns) {
                if (isBinaryOrImageColumn(schema, column)) {
                    continue;
                }
                addSyncColumn(result, schema, column);
            }
        } else {
            addSyncColumnIfNotExists(result, schema, schema.getPrimaryColumnName());
            addSyncColumnIfNotExists(result, schema, schema.getPrimaryDisplayColumnName());
            addSyncColumnIfNotExists(result, schema, "ModifiedOn");
            addSyncColumnIfNotExists(result, schema, "CreatedOn");
            if (schema.isUseRecordDeactivation()) {
                addSyncColumnIfNotExists(result, schema, "RecordInactive");
            }
        }
        return result;
    }

    /**
     * Merges the caller's filters, metadata filters, required-data filter and last-sync filter
     * into one group; the last two stay null unless their build methods ran.
     */
    private QueryFilterGroup buildFilters() {
        return QueryFilterGroup.combineToGroup(filters,
                metadataFilters, requiredDataFilter, lastSyncDateFilter);
    }

    /**
     * Columns the schema does not define are skipped; the contains check compares the plain column
     * name, not the lookup path addSyncColumn may have added.
     */
    private void addSyncColumnIfNotExists(List<String> columns, EntitySchema schema, String columnName)
            throws InvalidMetadataException {
        if (schema.getColumn(columnName) != null && !columns.contains(columnName)) {
            addSyncColumn(columns, schema, columnName);
        }
    }

    /**
     * With expandAllLookups every lookup is expanded, except ones to system lookup schemas when
     * expandSimpleLookups is false. Otherwise a lookup is expanded only if includeExpandLookups is
     * set and the config marks that column for expansion.
     */
    private boolean shouldExpandLookupColumn(String columnName, String lookupSchemaName)
            throws InvalidMetadataException {
        if (expandAllLookups) {
            if (!expandSimpleLookups) {
                return !isSimpleLookup(lookupSchemaName);
            }
            return true;
        }
        return includeExpandLookups && getImportConfig().isExpandLookupColumn(columnName);
    }

    /**
     * A lookup column becomes one of two shapes. If expanded, the lookup itself is added, plus a
     * path to the referenced schema's primary image column if it has one. If not expanded, only
     * the path to the referenced schema's primary column is added. Names that are not lookups,
     * including ones the schema does not define, are added as given.
     */
    private void addSyncColumn(List<String> columns, EntitySchema schema, String columnName) throws InvalidMetadataException {
        EntitySchemaColumn column = schema.getColumn(columnName);
        String lookupSchemaName;
        if (column != null && column.getType() == EntitySchemaColumnType.LOOKUP) {
            lookupSchemaName = column.getReferenceSchemaName();
            EntitySchemaManager entitySchemaManager = AppEntitySchemaManager.getInstance(metadata);
            EntitySchema lookupSchema = entitySchemaManager.tryGet(lookupSchemaName);
            // A lookup to a schema the manager does not know is dropped from the column list
            // entirely.
            if (lookupSchema == null) {
                return;
            }
            if (shouldExpandLookupColumn(columnName, lookupSchemaName)) {
                columns.add(columnName);
                if (!StringUtils.isEmpty(lookupSchema.getPrimaryImageColumnName())) {
                    columns.add(ColumnUtils
                            .joinLookupPathColumns(columnName, lookupSchema.getPrimaryImageColumnName()));
                }
            } else {
                columns.add(ColumnUtils.joinLookupPathColumns(columnName, lookupSchema.getPrimaryColumnName()));
            }
        } else {
            columns.add(columnName);
        }
    }

    /**
     * Keeps records whose column is greater than or equal to the parameter, i.e. changed on or
     * after the last sync.
     */
    private QueryFilter getHistoricalColumnFilter(String columnName, QueryParameter parameter) {
        QueryCompareFilter dateFilter = new QueryCompareFilter(columnName, new QueryParameterExpression(parameter));
        dateFilter.setComparisonType(QueryComparisonType.GREATER_OR_EQUAL);
        return dateFilter;
    }

    /**
     * A failure reading the stored date is logged and treated like no date: null is returned and
     * no incremental filter applies. With no historical columns configured, ModifiedOn is
     * compared. One column gives a single compare filter, and several give an OR group, so a
     * record passes if any of them is new enough.
     */
    private QueryFilter getLastSyncDateFilter() throws InvalidMetadataException {
        Date lastSyncDate = null;
        try {
            lastSyncDate = EntitySyncDate.get(entityName, defaultImportOptions.getLastSyncDateKey());
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        if (lastSyncDate == null) {
            return null;
        }
        QueryFilter result;
        QueryParameter lastSyncDateParameter = new QueryParameter(lastSyncDate, DataValueType.DATE_TIME);
        List<String> historicalColumns = getImportConfig().getHistoricalColumns();
        if (historicalColumns == null || historicalColumns.isEmpty()) {
            result = getHistoricalColumnFilter("ModifiedOn", lastSyncDateParameter);
        } else if (historicalColumns.size() == 1) {
            result = getHistoricalColumnFilter(historicalColumns.get(0), lastSyncDateParameter);
        } else {
            // Keyed by column name, so a column listed twice yields only one filter.
            Map<String, QueryFilter> filtersMap = new HashMap<String, QueryFilter>();
            for (String columnName : historicalColumns) {
                filtersMap.put(columnName, getHistoricalColumnFilter(columnName, lastSyncDateParameter));
            }
            QueryFilterGroup group = new QueryFilterGroup();
            group.setItems(filtersMap);
            group.setLogicalOperation(QueryLogicalOperatorType.OR);
            result = group;
        }
        return result;

    }

    private boolean isBinaryOrImageColumn(EntitySchema schema, String column) {
        EntitySchemaColumnType type = schema.getColumnType(column);
        return type == EntitySchemaColumnType.BINARY || type == EntitySchemaColumnType.IMAGE;
    }

    /**
     * Runs only when a lookup flag is on. It uses INSERT_OR_IGNORE_LOOKUPS until the application
     * has a global last sync date, and INSERT_OR_UPDATE_LOOKUPS after that. Turning both flags off
     * later leaves the strategy already set in place.
     */
    private void updateBuilderInsertLookups() {
        if (expandAllLookups || includeExpandLookups) {
            ImportSaveStrategy saveLookupStrategy = ImportSaveStrategy.INSERT_OR_IGNORE_LOOKUPS;
            if (ApplicationSettingsEntity.getLastSyncDate() != null) {
                saveLookupStrategy = ImportSaveStrategy.INSERT_OR_UPDATE_LOOKUPS;
            }
            builder.setSaveStrategy(saveLookupStrategy);
        }
    }

    private boolean isSimpleLookup(String lookupSchemaName) throws InvalidMetadataException {
        Manifest manifest = metadata.getManifest();
        List<String> simpleLookups = manifest.getSyncOptions().getSysLookupsImportConfig();
        return simpleLookups.contains(lookupSchemaName);
    }

    /**
     * The builder comes from defaultImportOptions.cloneBuilder(), and every later setting goes to
     * that builder.
     */
    public MetadataImportOptionsBuilder(String entityName, ApplicationMetadata metadata, ImportOptions defaultImportOptions) {
        this.entityName = entityName;
        this.metadata = metadata;
        this.defaultImportOptions = defaultImportOptions;
        this.builder = defaultImportOptions.cloneBuilder();
    }

    public void setIncludeExpandLookups(boolean includeExpandLookups) {
        this.includeExpandLookups = includeExpandLookups;
        updateBuilderInsertLookups();
    }

    public void setExpandAllLookups(boolean expandAllLookups) {
        this.expandAllLookups = expandAllLookups;
        updateBuilderInsertLookups();
    }

    public void setExpandSimpleLookups(boolean expandSimpleLookups) {
        this.expandSimpleLookups = expandSimpleLookups;
    }

    public void setIgnoreBinaryData(boolean value) {
        this.ignoreBinaryData = value;
    }

    /**
     * Copies the config's required-data filter, which may be null, into the filter set.
     */
    public void buildRequiredDataFilter() throws InvalidMetadataException {
        requiredDataFilter = getImportConfig().getRequiredDataFilter();
    }

    /**
     * The builder is told to update the last sync date even when no stored date exists and the
     * filter is null.
     */
    public void buildLastSyncDateFilter() throws InvalidMetadataException {
        lastSyncDateFilter = getLastSyncDateFilter();
        builder.setUpdateLastSyncDate(true);
    }

    /**
     * Uses the config's explicit query filter or, failing that, its sync filter converted through
     * the schema manager. When syncByParentObjectWithRights names a lookup, a QueryIsNullFilter
     * with false is added on that lookup's CreatedOn path, and both filters are combined.
     */
    public void buildMetadataFilters() throws Exception {
        ModelDataImportConfig config = getImportConfig();
        QueryFilter syncFilter = config.getQueryFilter();
        if (syncFilter == null) {
            syncFilter = config.getSyncFilterAsQueryFilter(AppEntitySchemaManager.getInstance(metadata));
        }
        String syncByParentObjectWithRights = config.getSyncByParentObjectWithRights();
        QueryFilter createdOnFilter = null;
        if (!StringUtils.isEmpty(syncByParentObjectWithRights)) {
            String createdOnColumnPath = ColumnUtils
                    .joinLookupPathColumns(syncByParentObjectWithRights, "CreatedOn");
            createdOnFilter = new QueryIsNullFilter(createdOnColumnPath, false);
        }
        metadataFilters = QueryFilterGroup.combineToGroup(syncFilter, createdOnFilter);
    }

    public void setFilters(QueryFilter filters) {
        this.filters = filters;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    /**
     * Column building can add file import options to the builder, so build() must run after
     * buildColumns. Each call recomputes filters and columns from the current fields.
     */
    public ImportOptions getImportOptions() throws InvalidMetadataException {
        builder.setEntityName(entityName);
        builder.setPosition(getImportConfig().getPosition());
        builder.setFilters(buildFilters());
        builder.setColumns(buildColumns());
        return builder.build();
    }

}
