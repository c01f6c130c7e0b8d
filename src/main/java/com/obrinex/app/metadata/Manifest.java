/*
 * Holds the merged manifest as bound by Gson, whose reflective binding maps each capitalized field
 * to the JSON key of the same name. Most getters return the bound values as they are.
 * getRequiredModels derives the set of models to keep from the application list and from each
 * ModelConfig, and caches it.
 */
package com.obrinex.app.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Manifest {

    private boolean UseUTC = true;
    private boolean DisableHybridMode = false;
    /**
     * Nested manifests keyed by feature name.
     */
    private Map<String, Manifest> Features = null;
    private SyncOptions SyncOptions = null;
    private Map<String, ModuleConfig> Modules = null;
    private Map<String, ModelConfig> Models = null;
    private List<String> ApplicationRequiredModels = null;
    private Set<String> requiredModels;

    public boolean isUseUTC() {
        return UseUTC;
    }

    public boolean isHybridModeDisabled() {
        return DisableHybridMode;
    }

    public Map<String, Manifest> getFeatures() {
        return Features;
    }

    public SyncOptions getSyncOptions() {
        // When the manifest has no SyncOptions, each call returns a new default instance, which is
        // not stored.
        return SyncOptions == null ? new SyncOptions() : SyncOptions;
    }

    public Map<String, ModuleConfig> getModules() {
        return Modules;
    }

    public ModuleConfig getModuleConfig(String moduleName) {
        return getModules().get(moduleName);
    }

    public Map<String, ModelConfig> getModels() {
        return Models;
    }

    public List<String> getApplicationRequiredModels() {
        return ApplicationRequiredModels;
    }

    public Set<String> getRequiredModels() {
        // Computed on the first call and cached, so later changes to the model lists are not
        // reflected.
        if(requiredModels == null) {
            // Example: ApplicationRequiredModels [A,B] and a model requiring [B,D] yield {A,B,D},
            // because the set drops the duplicate B.
            Set<String> modelNames = new HashSet<>(getApplicationRequiredModels());
            for (Map.Entry<String, ModelConfig> entry : getModels().entrySet()) {
                List<String> modelRequiredModels = entry.getValue().getRequiredModels();
                if(modelRequiredModels != null) {
                    modelNames.addAll(modelRequiredModels);
                }
            }
            requiredModels = modelNames;
        }
        return requiredModels;
    }

    public boolean isModelRequired(String modelName) {
        return getRequiredModels().contains(modelName);
    }

}
