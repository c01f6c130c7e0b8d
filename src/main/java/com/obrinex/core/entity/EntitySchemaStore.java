/*
 * Loads a schema by name; get may throw any exception.
 */
package com.obrinex.core.entity;

public interface EntitySchemaStore {
    EntitySchema get(String schemaName) throws Exception;
}
