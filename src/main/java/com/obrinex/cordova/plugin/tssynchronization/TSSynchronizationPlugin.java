/*
 * Exposes synchronization operations to the Cordova JavaScript layer: execute maps each action
 * name to a private method that runs on Cordova's thread pool, so execute itself returns at once.
 * Most operations build an adapter from the call's JSON options and attach a handler whose
 * callbacks become kept-alive OK results carrying progress, imported record ids or step start and
 * finish. They then run the adapter, either through SyncRunner under the caller's "key" or by
 * calling synchronize directly. Each path then sends a final success or error on the same callback
 * context, with exceptions converted by ExceptionJSONConverter.
 */
package com.obrinex.cordova.plugin.tssynchronization;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.sync.AppSyncAdapter;
import com.obrinex.app.sync.AppSyncHandler;
import com.obrinex.app.sync.EntityImportSyncAdapter;
import com.obrinex.app.sync.EntityImportSyncHandler;
import com.obrinex.app.sync.ExportSyncAdapter;
import com.obrinex.app.sync.ExportSyncHandler;
import com.obrinex.app.sync.FeatureImportSyncAdapter;
import com.obrinex.app.sync.ImportOptions;
import com.obrinex.app.sync.ImportSyncAdapter;
import com.obrinex.app.sync.ImportSyncHandler;
import com.obrinex.app.sync.MetadataImportOptionsBuilder;
import com.obrinex.app.sync.MetadataImportOptionsCollectionBuilder;
import com.obrinex.app.sync.MetadataSyncAdapter;
import com.obrinex.app.sync.MetadataSyncHandler;
import com.obrinex.app.sync.ProfileSyncAdapter;
import com.obrinex.app.sync.ProgressInfo;
import com.obrinex.app.sync.SyncAdapter;
import com.obrinex.app.sync.SyncRunner;
import com.obrinex.app.sync.SyncStep;
import com.obrinex.app.sync.SynchronizationException;
import com.obrinex.cordova.common.ExceptionJSONConverter;
import com.obrinex.core.data.JSONQueryBuilder;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.util.JSONConverter;
import com.obrinex.core.util.Logger;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin holds no fields, so nothing inside this class is shared between concurrent actions;
 * each call works only on its own arguments and callback context.
 */
public class TSSynchronizationPlugin extends CordovaPlugin {
    /**
     * args.getString(0) and args.getBoolean(0) run here, before the pool task is queued, so a
     * missing or mistyped argument throws JSONException out of execute instead of reaching the
     * callback. Actions using optJSONObject(0) get null when the first element is absent; the pool
     * task then fails and sends an error result.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("import".equals(action)) {
            cordova.getThreadPool().execute(() -> importAll(args.optJSONObject(0), callbackContext));
            return true;
        } else if ("export".equals(action)) {
            cordova.getThreadPool().execute(() -> exportAll(args.optJSONObject(0), callbackContext));
            return true;
        } else if ("importEntity".equals(action)) {
            cordova.getThreadPool().execute(() -> importEntity(args.optJSONObject(0), callbackContext));
            return true;
        } else if ("importProfile".equals(action)) {
            final String identity = args.getString(0);
            cordova.getThreadPool().execute(() -> importProfile(identity, callbackContext));
            return true;
        } else if ("importFeatures".equals(action)) {
            cordova.getThreadPool().execute(() -> importFeatures(callbackContext));
            return true;
        } else if ("syncMetadata".equals(action)) {
            final boolean shouldUpdateDB = args.getBoolean(0);
            cordova.getThreadPool().execute(() -> syncMetadata(shouldUpdateDB, callbackContext));
            return true;
        } else if ("syncApp".equals(action)) {
            cordova.getThreadPool().execute(() -> syncApp(args.optJSONObject(0), callbackContext));
            return true;
        } else if ("stop".equals(action)) {
            // stop reads its key as a plain string from the first argument, while the run methods
            // take it from the "key" property of an options object via getKey.
            cordova.getThreadPool().execute(() -> {
                try {
                    SyncRunner.stop(args.optString(0));
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(ExceptionJSONConverter.convert(e));
                }
            });
            return true;
        }
        // Returning false tells Cordova the action is unknown; nothing is sent on callbackContext
        // in that case.
        return false;
    }

    /**
     * optString does not throw when "key" is missing, so a run can start without a key.
     */
    private String getKey(final JSONObject args) {
        return args.optString("key");
    }

    /**
     * Callers treat the return of SyncRunner.run as the end of the run and send their final result
     * right after it.
     */
    private void runSync(final JSONObject args, final SyncAdapter syncAdapter) throws SynchronizationException {
        SyncRunner.run(getKey(args), syncAdapter);
    }

    private void importAll(final JSONObject args, final CallbackContext callbackContext) {
        try {
            // "revision" is required: getInt throws when it is absent or not a number, and the
            // catch below turns that into an error result.
            final ApplicationMetadata appMetadata = ApplicationMetadata.getInstanceForRevision(args.getInt("revision"));
            final ImportOptions.Builder importOptionsBuilder = new ImportOptions.Builder();
            // hasPropertyValue skips both a missing key and an explicit JSON null, so either
            // leaves the builder's default page size.
            if (hasPropertyValue(args, "pageSize")) {
                importOptionsBuilder.setPageSize(args.getInt("pageSize"));
            }
            if (hasPropertyValue(args, "pagesCount")) {
                importOptionsBuilder.setPagesCount(args.getInt("pagesCount"));
            }
            if (args.has("useSkipToken")) {
                importOptionsBuilder.setUseSkipToken(args.getBoolean("useSkipToken"));
            }
            MetadataImportOptionsCollectionBuilder metadataImportOptionsBuilder
                    = new MetadataImportOptionsCollectionBuilder(appMetadata, importOptionsBuilder.build());
            // The collection import always asks for the last-sync-date filter here; importEntity,
            // by contrast, lets the caller turn it off.
            metadataImportOptionsBuilder.setIncludeLastSyncDateFilter(true);

            // Without modelNames the collection builder keeps its own entity selection.
            final JSONArray modelNamesJSON = args.optJSONArray("modelNames");
            if (modelNamesJSON != null) {
                metadataImportOptionsBuilder.setEntityNames(JSONConverter.toStringList(modelNamesJSON));
            }
            if (args.has("includeRequiredDataFilter")) {
                metadataImportOptionsBuilder.setIncludeRequiredDataFilter(args.getBoolean("includeRequiredDataFilter"));
            }
            if (args.has("includeExpandLookups")) {
                metadataImportOptionsBuilder.setIncludeExpandLookups(args.getBoolean("includeExpandLookups"));
            }
            final ImportSyncAdapter importSyncAdapter = new ImportSyncAdapter(appMetadata, metadataImportOptionsBuilder.build());
            importSyncAdapter.setHandler(new ImportSyncHandler() {
                @Override
                public void onProgress(final List<ProgressInfo> progress) {
                    callbackContext.sendPluginResult(getProgressResult(progress, SyncStep.IMPORT_DATA));
                }

                // Reports each finished entity as a kept OK result, e.g. entity "Account" with ids
                // ["a","b"] gives
                // {"entityData":{"entityName":"Account","syncRecordIds":["a","b"]}}. A
                // JSONException is only logged, and the possibly empty object is still sent.
                @Override
                public void onEntityImported(final String entityName, final List<String> ids) {
                    JSONObject argsObj = new JSONObject();
                    try {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("entityName", entityName);
                        dataObj.put("syncRecordIds", new JSONArray(ids));
                        argsObj.put("entityData", dataObj);
                    } catch (JSONException e) {
                        Logger.getInstance().error(e);
                    }
                    final PluginResult entityResult = new PluginResult(PluginResult.Status.OK, argsObj);
                    // Keeping the callback lets later progress and the final success reach the
                    // same JavaScript callback.
                    entityResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(entityResult);
                }
            });
            runSync(args, importSyncAdapter);
            // This success is the last result and, without keepCallback, closes the callback after
            // all the kept intermediate results.
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void exportAll(final JSONObject args, final CallbackContext callbackContext) {
        try {
            final ApplicationMetadata appMetadata = ApplicationMetadata.getInstanceForRevision(args.getInt("revision"));
            final ExportSyncAdapter exportSyncAdapter = new ExportSyncAdapter(appMetadata);
            exportSyncAdapter.setHandler(new ExportSyncHandler() {
                @Override
                public void onProgress(final List<ProgressInfo> progress) {
                    callbackContext.sendPluginResult(getProgressResult(progress, SyncStep.EXPORT_DATA));
                }
            });
            runSync(args, exportSyncAdapter);
            // Export answers with an empty array; its progress reaches JavaScript only through the
            // kept results from onProgress.
            callbackContext.success(new JSONArray());
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    /**
     * True only when the key exists and is not JSON null, e.g. {"pageSize":null} gives false and
     * {"pageSize":50} gives true.
     */
    private boolean hasPropertyValue(final JSONObject json, final String name) {
        return json.has(name) && !json.isNull(name);
    }

    private void importEntity(final JSONObject args, final CallbackContext callbackContext) {
        try {
            final ApplicationMetadata appMetadata = ApplicationMetadata.getInstanceForRevision(args.getInt("revision"));
            final EntitySchemaManager entitySchemaManager = AppEntitySchemaManager.getInstance(appMetadata);
            final ImportOptions.Builder importOptionsBuilder = new ImportOptions.Builder();
            // modelName is required and also selects the entity schema passed to
            // MetadataImportOptionsBuilder.
            final String entityName = args.getString("modelName");
            importOptionsBuilder.setEntityName(entityName);
            if (hasPropertyValue(args, "pageSize")) {
                importOptionsBuilder.setPageSize(args.getInt("pageSize"));
            }
            if (hasPropertyValue(args, "pagesCount")) {
                importOptionsBuilder.setPagesCount(args.getInt("pagesCount"));
            }
            if (hasPropertyValue(args, "lastSyncDateKey")) {
                importOptionsBuilder.setLastSyncDateKey(args.getString("lastSyncDateKey"));
            }
            // optBoolean turns a value that is not a boolean or a "true"/"false" string into false
            // instead of throwing.
            if (args.has("collectImportData")) {
                importOptionsBuilder.setCollectImportData(args.optBoolean("collectImportData"));
            }
            MetadataImportOptionsBuilder metadataImportOptionsBuilder
                    = new MetadataImportOptionsBuilder(entityName, appMetadata, importOptionsBuilder.build());
            if (args.has("expandAllLookups")) {
                metadataImportOptionsBuilder.setExpandAllLookups(args.optBoolean("expandAllLookups"));
            }
            if (args.has("includeExpandLookups")) {
                metadataImportOptionsBuilder.setIncludeExpandLookups(args.getBoolean("includeExpandLookups"));
            }
            if (args.has("ignoreSimpleLookups")) {
                // The flag is inverted: ignoreSimpleLookups true calls
                // setExpandSimpleLookups(false).
                metadataImportOptionsBuilder.setExpandSimpleLookups(!args.optBoolean("ignoreSimpleLookups"));
            }
            if (args.has("ignoreBinaryData")) {
                metadataImportOptionsBuilder.setIgnoreBinaryData(args.optBoolean("ignoreBinaryData"));
            }
            // Model filters are built unless ignoreModelFilters is present and true; an absent
            // flag or false both keep them.
            if (!args.has("ignoreModelFilters") || !args.optBoolean("ignoreModelFilters")) {
                metadataImportOptionsBuilder.buildMetadataFilters();
            }
            // The same rule applies to the model's last-sync-date filter, which is built unless
            // ignoreModelLastSyncDate is present and true.
            if (!args.has("ignoreModelLastSyncDate") || !args.optBoolean("ignoreModelLastSyncDate")) {
                metadataImportOptionsBuilder.buildLastSyncDateFilter();
            }
            // Caller filters and columns are set after the two build steps above, so the builder
            // receives them last.
            final JSONObject filtersJSON = args.optJSONObject("filters");
            if (filtersJSON != null) {
                metadataImportOptionsBuilder.setFilters(JSONQueryBuilder.createFilter(filtersJSON));
            }
            final JSONArray columnsJSON = args.optJSONArray("columns");
            if (columnsJSON != null) {
                metadataImportOptionsBuilder.setColumns(JSONConverter.toStringList(columnsJSON));
            }
            // The adapter takes getImportOptions from the builder, the options shaped by all the
            // setters and build steps above.
            final EntityImportSyncAdapter importSyncAdapter
                    = new EntityImportSyncAdapter(entitySchemaManager, metadataImportOptionsBuilder.getImportOptions());
            // The empty anonymous handler adds no callbacks; it is used only to collect the
            // result, which is read after runSync and wrapped in a JSONArray for the success
            // value.
            final EntityImportSyncHandler entityImportSyncHandler = new EntityImportSyncHandler() {
            };
            importSyncAdapter.setHandler(entityImportSyncHandler);
            runSync(args, importSyncAdapter);
            callbackContext.success(new JSONArray(entityImportSyncHandler.getResult().getValue()));
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    /**
     * The profile and feature imports and the metadata sync call synchronize directly rather than
     * going through runSync and SyncRunner.
     */
    private void importProfile(final String identity, final CallbackContext callbackContext) {
        try {
            final ProfileSyncAdapter syncAdapter = new ProfileSyncAdapter(identity);
            syncAdapter.synchronize();
            callbackContext.success();
        } catch (SynchronizationException e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void importFeatures(final CallbackContext callbackContext) {
        try {
            final FeatureImportSyncAdapter syncAdapter = new FeatureImportSyncAdapter();
            final ImportSyncHandler importSyncHandler = new ImportSyncHandler() {
            };
            syncAdapter.setHandler(importSyncHandler);
            syncAdapter.synchronize();
            // Sends 1 when the feature import collected at least one item and 0 when the list is
            // empty, e.g. three items give 1.
            callbackContext.success(importSyncHandler.getResult().getValue().size() > 0 ? 1 : 0);
        } catch (SynchronizationException e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void syncMetadata(final boolean shouldUpdateDB, final CallbackContext callbackContext) {
        try {
            MetadataSyncAdapter syncAdapter = new MetadataSyncAdapter();
            MetadataSyncHandler handler = new MetadataSyncHandler() {
            };
            syncAdapter.setHandler(handler);
            // shouldUpdateDB must be set before synchronize for the run to use it.
            syncAdapter.setShouldUpdateDB(shouldUpdateDB);
            syncAdapter.synchronize();
            Boolean isMetadataUpdated = handler.getResult().getValue();
            // CallbackContext offers no success overload for a boolean, so the updated flag is
            // sent through a PluginResult built directly.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isMetadataUpdated));
        } catch (SynchronizationException e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    private void syncApp(final JSONObject args, final CallbackContext callbackContext) {
        try {
            final AppSyncAdapter appSyncAdapter = new AppSyncAdapter();
            // Unlike the import and export handlers, AppSyncHandler passes the current step with
            // each progress report and announces each step's start and finish.
            appSyncAdapter.setHandler(new AppSyncHandler() {
                @Override
                public void onProgress(final List<ProgressInfo> progress, final SyncStep step) {
                    callbackContext.sendPluginResult(getProgressResult(progress, step));
                }

                @Override
                public void onStepStart(final SyncStep step) {
                    callbackContext.sendPluginResult(getSyncStepResult(step, true));
                }

                @Override
                public void onStepFinish(final SyncStep step) {
                    callbackContext.sendPluginResult(getSyncStepResult(step, false));
                }
            });
            runSync(args, appSyncAdapter);
            // The final result tells JavaScript whether the app sync was stopped or ran to the
            // end.
            callbackContext.success(getSyncResult(appSyncAdapter));
        } catch (Exception e) {
            callbackContext.error(ExceptionJSONConverter.convert(e));
        }
    }

    /**
     * Exactly one flag is set: {"isStopped":true} when the adapter reports it was stopped,
     * otherwise {"isFinished":true}.
     */
    private JSONObject getSyncResult(final SyncAdapter appSyncAdapter) throws JSONException {
        JSONObject obj = new JSONObject();
        if (appSyncAdapter.isStopped()) {
            obj.put("isStopped", true);
        } else {
            obj.put("isFinished", true);
        }
        return obj;
    }

    /**
     * Renames ProgressInfo fields for JavaScript: getProgress becomes itemCount and getCount
     * becomes totalItemCount. For example, item "Contact" at 40 of 100 gives
     * {"progress":{"items":[{"itemName":"Contact","itemCount":40,"totalItemCount":100}],"step":...}},
     * with step from step.getValue().
     */
    private PluginResult getProgressResult(final List<ProgressInfo> progress, final SyncStep step) {
        JSONObject argsObj = new JSONObject();
        try {
            JSONArray itemsArray = new JSONArray();
            for (ProgressInfo item : progress) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("itemName", item.getItemName());
                itemObj.put("itemCount", item.getProgress());
                itemObj.put("totalItemCount", item.getCount());
                itemsArray.put(itemObj);
            }
            JSONObject progressDataObj = new JSONObject();
            progressDataObj.put("items", itemsArray);
            progressDataObj.put("step", step.getValue());
            argsObj.put("progress", progressDataObj);
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        PluginResult progressResult = new PluginResult(PluginResult.Status.OK, argsObj);
        // Progress results keep the callback open so the final success or error can follow.
        progressResult.setKeepCallback(true);
        return progressResult;
    }

    /**
     * Builds {"syncStepData":{"step":...,"isStart":...}}, with isStart true from onStepStart and
     * false from onStepFinish; it is kept open like progress results.
     */
    private PluginResult getSyncStepResult(final SyncStep step, final boolean isStart) {
        JSONObject argsObj = new JSONObject();
        try {
            JSONObject stepObj = new JSONObject();
            stepObj.put("step", step.getValue());
            stepObj.put("isStart", isStart);
            argsObj.put("syncStepData", stepObj);
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        PluginResult stepResult = new PluginResult(PluginResult.Status.OK, argsObj);
        stepResult.setKeepCallback(true);
        return stepResult;
    }

}
