/*
 * Looks up the UId of an entity schema by name. It reads the schema-in-workspace view from the
 * remote source in online mode and from the local one otherwise. Several rows can share a name,
 * and one UId is chosen by following their Parent links.
 */
package com.obrinex.app.data;

import com.obrinex.app.SystemSettings;
import com.obrinex.core.data.DataSourceType;
import com.obrinex.core.data.QueryExecutor;
import com.obrinex.core.data.query.QueryCompareFilter;
import com.obrinex.core.data.query.SelectQuery;
import com.obrinex.core.entity.Entity;

import java.util.List;

public class EntitySchemaInfo  {

    private List<Entity> loadEntities(SelectQuery selectQuery) throws Exception{
        DataSourceType dataSourceType = SystemSettings.isOnlineMode() ? DataSourceType.REMOTE : DataSourceType.LOCAL;
        QueryExecutor executor = new QueryExecutor(dataSourceType);
        return executor.executeSelect(selectQuery);
    }

    /**
     * Scans rows in order. The first row without a parent ends the scan with its own UId. A row
     * whose parent is also in the list sets the UId to that parent's and the scan continues. A row
     * whose parent is absent ends the scan with its own UId. Example: rows A (parent B) and B (no
     * parent) give B's UId in either order, and an empty list gives null.
     */
    private String findParentSchemaUId(List<Entity> schemas){
        String targetSchemaUId = null;
        for (Entity schema : schemas) {
            Entity parentSchema = schema.getEntity("Parent");
            if (parentSchema == null) {
                targetSchemaUId = schema.getString("UId");
                break;
            }
            boolean found = false;
            String parentId = parentSchema.getPrimaryValue();
            for (Entity currentSchema : schemas) {
                String currentId = currentSchema.getPrimaryValue();
                if (parentId.equals(currentId)) {
                    found = true;
                    targetSchemaUId = currentSchema.getString("UId");
                    break;
                }
            }
            if (!found) {
                targetSchemaUId = schema.getString("UId");
                break;
            }
        }
        return targetSchemaUId;
    }

    /**
     * When the query returns no rows, the result is null rather than an exception.
     */
    public String getUIdByName(String name) throws Exception {
        SelectQuery selectQuery = new SelectQuery("VwSysEntitySchemaInWorkspace")
                .addColumn("Id")
                .addColumn("UId")
                .addColumn("Parent");
        selectQuery.addFilter("Name", new QueryCompareFilter("Name", name));
        List<Entity> entities = this.loadEntities(selectQuery);

        return  this.findParentSchemaUId(entities) ;
    }
}
