/*
 * Base for looking schemas up by name; subclasses supply get and has.
 */
package com.obrinex.core.entity;

import com.obrinex.core.util.Logger;

import java.util.NoSuchElementException;

public abstract class EntitySchemaManager {
    /**
     * Logs any exception from get and returns null instead of throwing.
     */
    public EntitySchema tryGet(String schemaName) {
        try {
            return this.get(schemaName);
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        return null;
    }

    public abstract EntitySchema get(String schemaName) throws NoSuchElementException;

    public abstract boolean has(String schemaName);
}
