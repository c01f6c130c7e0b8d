/*
 * Updates the local database schema to match the current metadata by comparing each model's
 * checksum with the previous metadata. With no previous metadata, every current model counts as
 * new; otherwise the new and changed models are worked out and passed to EntitySchemaSQLBuilder
 * together with the schema managers. The SQL statements that come out of the builder are run as
 * one batch through the database engine.
 */
package com.obrinex.app.sync;

import com.obrinex.core.db.DBEngine;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.util.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MetadataDBUpdater extends MetadataUpdater {

    @Override
    public void update() throws Exception {

        Map<String, String> currentModels
                = this.metadata.getMetadataChecksumInfo().getModels();

        Set<String> newModels;

        Set<String> modifiedModels = null;

        // Every model in the current metadata is passed to the builder, not only the new or
        // changed ones.
        Set<String> modelsToBeUpdated = currentModels.keySet();

        if(this.previousMetadata == null){
            newModels = modelsToBeUpdated;
        } else {
            Map<String, String> previousModels
                    = this.previousMetadata.getMetadataChecksumInfo().getModels();

            Set<String> previousModelsSet = previousModels.keySet();
            // This is null when there is no previous metadata, so the previous schema manager
            // below is only read once previous metadata exists.
            newModels = CollectionUtils.getNewItems(previousModelsSet, modelsToBeUpdated);
            modifiedModels = getModifiedModels(previousModels, currentModels);
        }

        EntitySchemaSQLBuilder builder
                = new EntitySchemaSQLBuilder(
                modelsToBeUpdated,
                newModels,
                this.metadata.getEntitySchemaManager()
        );

        // Changed entities are passed with the previous schema manager, so the builder can compare
        // the old and new schemas.
        if( modifiedModels != null && !modifiedModels.isEmpty() ){
            builder.setModifiedEntities(
                    modifiedModels,
                    this.previousMetadata.getEntitySchemaManager()
            );
        }

        List<String> sqls = builder.build();

        // When nothing needs to change, the database engine is not called at all.
        if( !sqls.isEmpty() ){
            executeSqls(sqls);
        }

    }

    /**
     * Filters modified entitySchemas.
     *
     * @param previousModels previous entitySchemas checksum values [entity name, checksum]
     * @param currentModels current entitySchemas checksum values [entity name, checksum]
     * @return Names of modified entity schemas.
     */
    private Set<String> getModifiedModels(Map<String, String> previousModels,
                                          Map<String, String> currentModels){

        Set<String> modifiedModels = new HashSet<>();
        String modelName;
        for(Map.Entry<String, String> entry : previousModels.entrySet()){
            modelName = entry.getKey();

            // Models missing from the current metadata are skipped, so removed models never appear
            // in the result.
            if(!currentModels.containsKey(modelName)){
                // model was removed from the current metadata
                continue;
            }

            String currentModelChecksum = currentModels.get(modelName);
            String previousModelChecksum = previousModels.get(modelName);
            // For example, previous {A:1, B:2, C:3} and current {A:1, B:5} give {B}: A is
            // unchanged and C was removed.
            if(!currentModelChecksum.equals(previousModelChecksum)){
                modifiedModels.add(modelName);
            }
        }
        return modifiedModels;
    }

    private void executeSqls(List<String> sqls) throws Exception{
        DBEngine dbEngine = DBEngineManager.getInstance();
        dbEngine.executeBatchChangeSafely(sqls);
    }

}
