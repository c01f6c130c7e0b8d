package com.obrinex.app.sync;

/**
 * Contains information about the synchronization result.
 */
public class AppSyncInfo {

    /**
     * Boxed, so null means the flag was never set, as distinct from false.
     */
    private Boolean isMetadataChanged;

    /**
     * Returns the flag of changes in the application metadata.
     * @return Metadata changed flag.
     */
    public Boolean getMetadataChanged() {
        return isMetadataChanged;
    }

    /**
     * Sets a flag of changes in the application metadata.
     * @param metadataChanged Metadata changed flag.
     */
    public void setMetadataChanged(Boolean metadataChanged) {
        isMetadataChanged = metadataChanged;
    }
}
