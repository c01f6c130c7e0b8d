/*
 * Declares SysMobileFeature, which holds an integer Value per feature. Code serves as both the
 * primary and the display column.
 */
package com.obrinex.app.entity;

import com.obrinex.core.entity.EntitySchema;
import com.obrinex.core.entity.EntitySchemaColumnType;

public class FeatureEntitySchema extends EntitySchema {

    public FeatureEntitySchema() {
        this.name = "SysMobileFeature";
        this.primaryColumnName = "Code";
        this.primaryDisplayColumnName = "Code";

        addSystemColumns();
        addColumn("Code");
        addColumn("Value", EntitySchemaColumnType.INTEGER);
    }
}
