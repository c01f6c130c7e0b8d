/*
 * Runs one nested ImportSyncAdapter over the models named in the metadata manifest for the current
 * revision. The model list holds the models that have a required-data filter, followed by the
 * configured system lookup models, with duplicates dropped. Progress from the nested adapter is
 * passed on to this adapter's handler, and stopSync stops the nested adapter once it exists. The
 * field syncAdapter is shared between the sync thread and stopSync, and the synchronized blocks
 * guard it.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;
import com.obrinex.app.metadata.InvalidMetadataException;
import com.obrinex.app.metadata.ModelDataImportConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HybridModeImportSyncAdapter extends SyncAdapter<ImportSyncHandler>{

	private ApplicationMetadata metadata;

	private ImportSyncAdapter syncAdapter;

	@Override
	@SuppressWarnings("squid:S2142")
	protected void startSync() throws SynchronizationException {
		try {
			metadata = ApplicationMetadata.getInstanceForCurrentRevision();

			List<String> dataModels = getHybridImportModels();

			// When the manifest names no models, the sync ends without building an import at all.
			if (dataModels.isEmpty()){
				return;
			}

			importData(dataModels);

		} catch (SynchronizationException e) {
			// A SynchronizationException is rethrown as it is, so that it is not wrapped a second
			// time by the general catch below.
			throw e;
		} catch (Exception e) {
			throw new SynchronizationException(e);
		}
	}

	@Override
	protected synchronized void stopSync() {
		if (syncAdapter != null){
			syncAdapter.stop();
		}
	}

	private List<String> getHybridImportModels() throws InvalidMetadataException {
		List<String> hybridModelsConfig = metadata.getManifest().getSyncOptions()
				.getSysLookupsImportConfig();

		// The LinkedHashSet keeps the first-seen order and drops repeats: required models [A, B]
		// and lookups [B, C] give [A, B, C].
		Set<String> modelSet = new LinkedHashSet<>(getRequiredDataModels());
		modelSet.addAll(hybridModelsConfig);
		return new ArrayList<>(modelSet);
	}

	private List<String> getRequiredDataModels() throws InvalidMetadataException {
		List<String> modelsName = new ArrayList<>();
		List<ModelDataImportConfig> modelsConfig = metadata.getManifest().getSyncOptions()
				.getModelDataImportConfig();
		for(ModelDataImportConfig config: modelsConfig){
			// Only models whose config has a required-data filter are included here.
			if (config.getRequiredDataFilter() != null){
				modelsName.add(config.getName());
			}
		}
		return modelsName;
	}

	private void importData(List<String> dataModels) throws Exception{
		// The base options come from the default builder (page size 1000, 5 pages, DEFAULT save
		// strategy); the collection builder then adds the last-sync-date filter, the required-data
		// filter and expanded lookups for each model name.
		ImportOptions.Builder builder = new ImportOptions.Builder();
		MetadataImportOptionsCollectionBuilder optionsBuilder =
				new MetadataImportOptionsCollectionBuilder(metadata, builder.build());
		optionsBuilder.setIncludeLastSyncDateFilter(true);
		optionsBuilder.setIncludeRequiredDataFilter(true);
		optionsBuilder.setIncludeExpandLookups(true);
		optionsBuilder.setEntityNames(dataModels);

		synchronized (this){
			// If stop was requested before this point, no nested adapter is created and the import
			// is skipped.
			if (isStopped()) {
				return;
			}
			syncAdapter = new ImportSyncAdapter(metadata, optionsBuilder.build());
		}

		syncAdapter.setHandler(new ImportSyncHandler() {
			@Override
			public void onProgress(List<ProgressInfo> progresses) {
				HybridModeImportSyncAdapter.this.handleProgress(progresses);
			}
		});

		// Runs on the calling thread; it returns once the nested import ends, or throws if the
		// nested import fails.
		syncAdapter.synchronize();
	}

	private void handleProgress(List<ProgressInfo> progresses){
		// Progress is only forwarded while shouldHandle allows it.
		if (shouldHandle()){
			handler.onProgress(progresses);
		}
	}

}
