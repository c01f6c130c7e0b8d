/*
 * Parses manifest JSON from a Reader into a Manifest, registering the import-config adapter so
 * import entries may be plain name strings or objects.
 */
package com.obrinex.app.metadata;

import com.google.gson.GsonBuilder;

import java.io.Reader;

public class MetadataDeserializer {
    public static Manifest deserializeManifest(Reader json) {
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(ModelDataImportConfig.class, new ModelDataImportConfig.Deserializer());
        return gson.create().fromJson(json, Manifest.class);
    }
}
