/*
 * Base for metadata update steps that hold the current and previous ApplicationMetadata, each set
 * through its own setter. Both fields start null, so callers set them before calling update, which
 * subclasses implement.
 */
package com.obrinex.app.sync;

import com.obrinex.app.ApplicationMetadata;

public abstract class MetadataUpdater {

    protected ApplicationMetadata metadata;
    protected ApplicationMetadata previousMetadata;

    public void setMetadata(ApplicationMetadata metadata) {
        this.metadata = metadata;
    }

    public void setPreviousMetadata(ApplicationMetadata previousMetadata) {
        this.previousMetadata = previousMetadata;
    }

    public abstract void update() throws Exception;
}
