/*
 * Gson-bound settings for one model: its Autoclear flag and the models it requires, which
 * Manifest.getRequiredModels reads.
 */
package com.obrinex.app.metadata;

import java.util.List;

public class ModelConfig {

    private boolean Autoclear;
    private List<String> RequiredModels;

    public boolean getAutoclear() {
        return Autoclear;
    }

    public List<String> getRequiredModels() {
        return RequiredModels;
    }
}
