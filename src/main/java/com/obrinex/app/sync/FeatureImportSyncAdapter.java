/*
 * Fetches feature states from the feature service and mirrors them into local Features storage.
 * startSync first records whether any local features exist. loadFeatures then fetches the states
 * and stops early if the adapter was stopped. It stores changed features and removes those the
 * server no longer sends. When anything changed, it clears the feature cache and passes the
 * touched names to the handler as an ImportSyncResult.
 */
package com.obrinex.app.sync;

import com.obrinex.core.data.Features;
import com.obrinex.core.service.FeatureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for importing features that are installed in application.
 */
public class FeatureImportSyncAdapter extends SyncAdapter<ImportSyncHandler> {
	/**
	 * When false, every received feature counts as changed and is stored.
	 */
	private boolean hasLocalFeatures;

	private void loadFeatures() throws Exception {
		FeatureService featureService = new FeatureService();
		Map<String, Integer> data = featureService.getFeatureStates();
		// The stop check comes after the service call and before any local write, so a stopped
		// sync changes nothing locally.
		if (isStopped()) {
			return;
		}
		List<String> updatedFeatures = updateFeatures(data);
		if (!updatedFeatures.isEmpty()) {
			Features.clearCache();
		}
		if (shouldHandle()) {
			handler.setResult(new ImportSyncResult(updatedFeatures));
		}
	}

	private List<String> updateFeatures(Map<String, Integer> data) throws Exception {
		List<String> updatedFeatures = new ArrayList<>();

		Map<String, Integer> changedFeatures = getChangedFeatures(data);
		if (!changedFeatures.isEmpty()) {
			Features.getInstance().add(changedFeatures);
			updatedFeatures.addAll(changedFeatures.keySet());
		}

		Set<String> removedFeatures = getRemovedFeatures(data);
		if (!removedFeatures.isEmpty()) {
			Features.getInstance().remove(removedFeatures);
			updatedFeatures.addAll(removedFeatures);
		}

		return updatedFeatures;
	}

	private Map<String, Integer> getChangedFeatures(Map<String, Integer> data) {
		Map<String, Integer> changedFeatures = new HashMap<>();

		for (Map.Entry<String, Integer> item : data.entrySet()) {
			Integer value = item.getValue();
			String featureName = item.getKey();
			boolean changed = true;
			if (hasLocalFeatures) {
				// Only the value 1 counts as enabled. Example: a locally enabled feature received
				// as 0 is changed and stored with 0.
				boolean newValue = value == 1;
				changed = newValue != Features.isEnabled(featureName);
			}
			if (changed) {
				changedFeatures.put(featureName, value);
			}
		}

		return changedFeatures;
	}

	private Set<String> getRemovedFeatures(Map<String, Integer> data) {
		Set<String> removedFeatures = new HashSet<>();

		Map<String, Integer> localFeatures = Features.getInstance().getAll();
		for (Map.Entry<String, Integer> item : localFeatures.entrySet()) {
			String featureName = item.getKey();
			// Local features absent from the server data are collected for removal.
			if (!data.containsKey(featureName)) {
				removedFeatures.add(featureName);
			}
		}

		return removedFeatures;
	}

	@Override
	protected void startSync() throws SynchronizationException {
		try {
			// Computed before loading, so getChangedFeatures compares against the state before
			// this sync.
			hasLocalFeatures = !Features.getInstance().getAll().isEmpty();
			loadFeatures();
		} catch (Exception e) {
			throw new SynchronizationException(e);
		}
	}
}
