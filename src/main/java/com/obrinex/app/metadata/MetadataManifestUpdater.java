/*
 * Rebuilds the application manifest for the current metadata revision when there is no previous
 * revision or its manifest checksum differs. The package manifests file lists manifests in its
 * "src" array. Each is prepared by folding in enabled feature sections and converting SyncFilter
 * to QueryFilter. Then its "Remove" section is applied to the result so far, and it is deep-merged
 * on top. The merged JSON is written to the revision's manifest file, using the metadata and
 * previousMetadata inherited from MetadataUpdater.
 */
package com.obrinex.app.metadata;

import com.obrinex.app.SystemPaths;
import com.obrinex.app.entity.AppEntitySchemaManager;
import com.obrinex.app.sync.MetadataUpdater;
import com.obrinex.core.data.Features;
import com.obrinex.core.data.query.QueryFilter;
import com.obrinex.core.data.query.QueryFilterSerializer;
import com.obrinex.core.entity.EntitySchemaManager;
import com.obrinex.core.fs.FSUtils;
import com.obrinex.core.service.MetadataChecksumInfo;
import com.obrinex.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataManifestUpdater extends MetadataUpdater {

    private static final String IMPORT_CONFIG_PROPERTY_NAME = "ModelDataImportConfig";

    @Override
    public void update() throws Exception {
        // With no previous metadata, previousChecksumInfo is null and the manifest is rebuilt.
        MetadataChecksumInfo previousChecksumInfo =
                previousMetadata != null ? previousMetadata.getMetadataChecksumInfo() : null;
        MetadataChecksumInfo currentChecksumInfo = metadata.getMetadataChecksumInfo();

        if(previousChecksumInfo == null || !previousChecksumInfo.getManifest().equals(currentChecksumInfo.getManifest())) {
            JSONObject mergedManifest = mergeManifests();
            saveManifest(mergedManifest);
        }
    }

    private void saveManifest(JSONObject manifest) throws InvalidMetadataException {
        try {
            // Any write failure, not only an IOException, is wrapped as InvalidMetadataException.
            FSUtils.writeFile(SystemPaths.getManifestFilePath(metadata.getRevision()), manifest.toString());
        } catch (Exception e) {
            throw new InvalidMetadataException("Unable to create manifest file", e);
        }
    }

    private JSONObject getPackageManifest() throws IOException, JSONException {
        String filePath = SystemPaths.getPackageManifestsFilePath(metadata.getRevision());
        String manifestJson = FSUtils.readFile(filePath);
        return new JSONObject(manifestJson);
    }

    /**
     * Merges all package manifests in order, applying each manifest's "Remove" section before its properties.
     */
    private JSONObject mergeManifests() throws InvalidMetadataException, JSONException {
        final List<JSONObject> manifests = loadManifests();
        // The first manifest is the base, and its own Remove section is neither applied nor
        // stripped. An empty src array makes get(0) throw IndexOutOfBoundsException.
        JSONObject mergedManifest = prepare(manifests.get(0));
        for (int i = 1; i< manifests.size(); i++)  {
            JSONObject nextManifest = prepare(manifests.get(i));

            Object removeConditions = nextManifest.opt("Remove");
            // Removal runs before merging, so a later manifest can drop an inherited item and
            // supply its own replacement in the same step.
            remove(mergedManifest, removeConditions, null);
            // Stripping Remove keeps the removal rules out of the merged result.
            nextManifest.remove("Remove");
            mergedManifest = mergeProperties(mergedManifest, nextManifest);
        }
        return mergedManifest;
    }

    private List<JSONObject> loadManifests() throws InvalidMetadataException {
        List<JSONObject> result = new ArrayList<>();
        try {
            final JSONObject packageManifest = getPackageManifest();
            // getJSONArray throws when "src" is missing or not an array, which surfaces as the
            // parse InvalidMetadataException.
            final JSONArray manifests = packageManifest.getJSONArray("src");

            for (int i = 0; i < manifests.length(); i++) {
                result.add(manifests.getJSONObject(i));
            }
        } catch (IOException e) {
            throw new InvalidMetadataException("Unable to read package manifests metadata", e);
        } catch (JSONException e) {
            throw new InvalidMetadataException("Unable to parse package manifests metadata", e);
        }
        return result;
    }

    private JSONObject prepare(JSONObject manifest) throws JSONException {
        // Features are merged first, so import configs contributed by a feature also get their
        // SyncFilter converted.
        manifest = applyFeatures(manifest);
        convertFilters(manifest);
        return manifest;
    }

    /**
     * Each enabled feature's object is deep-merged over the manifest. A feature that fails is
     * logged and skipped without stopping the others.
     */
    private JSONObject applyFeatures(JSONObject manifest) {
        final JSONObject features = manifest.optJSONObject("Features");
        if (features != null) {
            for (Iterator<String> keys = features.keys(); keys.hasNext();) {
                String featureName = keys.next();
                try {
                    if (Features.isEnabled(featureName)) {
                        manifest = mergeProperties(manifest, features.getJSONObject(featureName));
                    }
                } catch (Exception e) {
                    Logger.getInstance().error(e);
                }
            }
            // Dropping Features keeps the raw feature sections out of the merged manifest, enabled
            // or not.
            manifest.remove("Features");
        }
        return manifest;
    }

    private void convertFilters(JSONObject manifest) throws JSONException {
        JSONObject syncOptions = manifest.optJSONObject("SyncOptions");

        // Only import configs under SyncOptions are converted, and the schema manager is looked up
        // only when such configs exist.
        if (syncOptions != null && syncOptions.has(IMPORT_CONFIG_PROPERTY_NAME)) {
            EntitySchemaManager schemaManager = AppEntitySchemaManager.getInstance(metadata);
            SyncFilterDeserializer syncFilterDeserializer = new SyncFilterDeserializer(schemaManager);
            JSONArray importConfigArray = syncOptions.getJSONArray(IMPORT_CONFIG_PROPERTY_NAME);

            for (int i = 0; i < importConfigArray.length(); i++) {
                JSONObject item = importConfigArray.optJSONObject(i);

                if (item != null) {
                    JSONObject syncFilter = item.optJSONObject("SyncFilter");
                    JSONObject queryFilter = item.optJSONObject("QueryFilter");

                    // Items that already have a QueryFilter are left untouched, including any
                    // SyncFilter they still carry. String entries are skipped because
                    // optJSONObject returns null for them.
                    if (syncFilter != null && queryFilter == null) {
                        QueryFilter qf = syncFilterDeserializer.deserialize(syncFilter, item.optString("Name"));
                        // Replacing SyncFilter with the serialized QueryFilter means later
                        // removals, merges and the written manifest see only the converted form.
                        item.put("QueryFilter", new QueryFilterSerializer(qf).serialize());
                        item.remove("SyncFilter");
                    }
                }
            }
        }
    }

    /**
     * Pairs a matched array element with its position, so merging can overwrite it in place.
     */
    private static class FoundResult {
        final Object object;
        final int index;

        FoundResult(Object foundObject, int index) {
            this.object = foundObject;
            this.index = index;
        }
    };

    /**
     * Returns the first match only. An empty name never matches, so nameless objects are appended
     * on merge and kept on removal.
     */
    private FoundResult findObjectInArrayByName(JSONArray array, String name) throws JSONException {
        if (!StringUtils.isEmpty(name)) {
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (name.equals(getItemName(item))) {
                    return new FoundResult(item, i);
                }
            }
        }
        return null;
    }

    /**
     * Compares with equals. It is used for arrays matched by value rather than by name, and for
     * checking NoMergeProperties keys.
     */
    private boolean arrayContains(JSONArray array, Object object) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);

            if (item.equals(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An object is named by its "Name" value, or "" when that is absent. Any other item is named
     * by its text, so the string "Contact" and an object named "Contact" match each other.
     */
    private String getItemName(Object item) {
        return item instanceof JSONObject
                ? ((JSONObject)item).optString("Name")
                : item.toString();
    }

    /**
     * Builds a filtered copy and then replaces the property. In the two config arrays, items are
     * matched by name: a plain name in removeItems drops the whole item, while an object strips
     * its listed parts from the matched item and keeps it. Other arrays drop items equal to an
     * entry of removeItems. Example: removing [{"Name":"Contact","SyncColumns":["Phone"]}] from a
     * Contact config whose SyncColumns are ["Phone","Email"] leaves ["Email"].
     */
    private void removeObjectFromArray(JSONObject sourceObject, JSONArray removeItems, String propertyName) throws JSONException {
        JSONArray sourceArray = sourceObject.getJSONArray(propertyName);
        JSONArray filteredArray = new JSONArray();

        for (int i = 0; i < sourceArray.length(); i++) {
            final Object sourceItem = sourceArray.get(i);

            if (propertyName.equals(IMPORT_CONFIG_PROPERTY_NAME) ||
                    propertyName.equals("ModelDataExportConfig")) {
                FoundResult foundObject = findObjectInArrayByName(removeItems, getItemName(sourceItem));

                if (foundObject != null) {
                    if (foundObject.object instanceof JSONObject) {
                        // "Name" only identifies the item, so it must not be removed from it
                        ((JSONObject) foundObject.object).remove("Name");
                        // A source item given as a plain string cannot be filtered, so remove
                        // returns at once and the string is kept as it is.
                        remove(sourceItem instanceof JSONObject ? (JSONObject) sourceItem : null, foundObject.object, null);
                        filteredArray.put(sourceItem);
                    }
                } else {
                    filteredArray.put(sourceItem);
                }
            } else if (!arrayContains(removeItems, sourceItem)) {
                filteredArray.put(sourceItem);
            }
        }

        sourceObject.put(propertyName, filteredArray);
    }

    /**
     * Walks the Remove structure alongside the target. Each object level descends into the
     * property of the same name, an array filters that array property, and any other value deletes
     * the property whatever the value is. Example: {"Modules":{"X":true}} deletes key X from
     * Modules. A missing level makes sourceObject null, and the walk stops there.
     */
    private void remove(JSONObject sourceObject, Object removeObject, String propertyName) throws JSONException {
        if (sourceObject == null) {
            return;
        }

        if (removeObject instanceof JSONObject) {
            if (!StringUtils.isEmpty(propertyName)) {
                sourceObject = sourceObject.optJSONObject(propertyName);
            }

            JSONObject objectToFilter = (JSONObject)removeObject;

            for (Iterator<String> keys = objectToFilter.keys(); keys.hasNext();) {
                String key = keys.next();
                remove(sourceObject, objectToFilter.get(key), key);
            }
            return;
        }

        // At the top level propertyName is null, so a Remove value that is absent or not an object
        // does nothing. A property that is already absent or null is also left alone.
        if (StringUtils.isEmpty(propertyName) || sourceObject.isNull(propertyName)) {
            return;
        }

        if (removeObject instanceof JSONArray) {
            removeObjectFromArray(sourceObject, (JSONArray)removeObject, propertyName);
        } else {
            sourceObject.remove(propertyName);
        }
    }

    /**
     * Copies source, then handles each extension item. A name-matched pair of objects is
     * deep-merged at the match's index, and any other name match is replaced there. An unmatched
     * name is appended, and other values are appended only if not already present. Example: source
     * ["A",{"Name":"B","x":1}] with extension [{"Name":"B","y":2},"C"] gives
     * ["A",{"Name":"B","x":1,"y":2},"C"].
     */
    private JSONArray mergeProperties(JSONArray source, JSONArray extension) throws JSONException {
        if (source == null) source = new JSONArray();

        JSONArray result = new JSONArray();

        for(int i = 0; i < source.length(); i++) {
            result.put(source.get(i));
        }

        for (int i = 0 ; i < extension.length(); i++) {
            Object item = extension.get(i);
            if (item instanceof JSONObject || item instanceof String) {
                // Lookups go to source, not result, so indexes stay valid because appends land
                // after the copied items. Two equal new items in the extension are therefore both
                // appended.
                FoundResult foundObject = findObjectInArrayByName(source, getItemName(item));
                if (foundObject != null) {
                    if (foundObject.object instanceof JSONObject && item instanceof JSONObject) {
                        result.put(foundObject.index, mergeProperties((JSONObject)foundObject.object, (JSONObject)item));
                    } else {
                        result.put(foundObject.index, item);
                    }
                } else {
                    result.put(item);
                }
            } else {
                if (!arrayContains(source, item)) {
                    result.put(item);
                }
            }
        }
        return result;
    }

    /**
     * Produces a new object. Source keys are copied shallowly, then each extension key overwrites
     * them. The exception is an object or array value whose key has a non-null value in source and
     * is not listed in the extension's NoMergeProperties; that value is merged recursively.
     * Example: extension {"NoMergeProperties":["Models"],"Models":{...}} replaces Models whole.
     */
    private JSONObject mergeProperties(JSONObject source, JSONObject extension) throws JSONException {
        JSONObject result = new JSONObject();

        JSONArray noMergeProperties = extension.optJSONArray("NoMergeProperties");
        if (noMergeProperties == null) {
            noMergeProperties = new JSONArray();
        }
        // NoMergeProperties is removed from the extension object itself, so it never reaches the
        // result.
        extension.remove("NoMergeProperties");

        if (source != null) {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, source.get(key));
            }
        }

        for (Iterator<String> keys = extension.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object propertyValue = extension.get(key);
            if (!arrayContains(noMergeProperties, key) &&
                    (propertyValue instanceof JSONObject || propertyValue instanceof JSONArray) &&
                    !source.isNull(key)) {
                result.put(key, mergeProperties(source.get(key), propertyValue));
            } else {
                result.put(key, propertyValue);
            }
        }

        return result;
    }

    /**
     * Dispatches on the extension's type and casts source to the same type, so both must be the
     * same kind of JSON value.
     */
    private Object mergeProperties(Object source, Object extension) throws JSONException {
        if (extension instanceof JSONArray) {
            return mergeProperties(source != null ? (JSONArray)source : null, (JSONArray)extension);
        } else {
            return mergeProperties(source != null ? (JSONObject)source : null, (JSONObject)extension);
        }
    }
}
