/*
 * Base for queries aimed at a single entity named at construction. It also holds a conflict
 * resolution setting that starts as NONE and can be changed through its setter.
 */
package com.obrinex.core.data.query;

public abstract class EntityQuery extends Query {

    private QueryConflictResolution conflictResolution = QueryConflictResolution.NONE;
    private String entityName;

    public EntityQuery(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public QueryConflictResolution getConflictResolution() {
        return conflictResolution;
    }

    public void setConflictResolution(QueryConflictResolution value) {
        conflictResolution = value;
    }
}
